/*
 * Lists the ad formats, each with a short name and an API name; the two match except for REWARDED,
 * whose API name is "rewarded_video".
 */
package com.lorrafen.ads;

/**
 * Enumeration containing available ad formats.
 */
public enum AdFormat {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded", "rewarded_video"),
    NATIVE("native"),
    NO_AD("no");

    public final String name;
    public final String apiName;

    AdFormat(String name) {
        this(name, name);
    }

    AdFormat(String name, String apiName) {
        this.apiName = apiName;
        this.name = name;
    }
}
