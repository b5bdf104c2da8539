/*
 * Configuration contract for native ads: GeneralConfig plus an ad unit id, with a factory for a
 * disabled config.
 */
package com.lorrafen.ads.nativead.config;

import com.lorrafen.ads.config.GeneralConfig;

/**
 * Native Ad Config
 */
@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public interface NativeAdConfig extends GeneralConfig {

    // The result has enabled false and a null ad unit, because the builder sets nothing else.
    static NativeAdConfig disabled() {
        return new NativeConfigImpl.NativeConfigBuilder()
                .setEnabled(false)
                .build();
    }

    //ADUNIT ID
    String getAdUnit();
}
