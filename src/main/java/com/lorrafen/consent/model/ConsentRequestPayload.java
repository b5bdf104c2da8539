/*
 * Mutable request body that Gson serializes to JSON with snake_case keys. It holds four version
 * strings plus two string maps for the app consent entries and the ads consent entries, which
 * callers fill through setters and put methods.
 */
package com.lorrafen.consent.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ConsentRequestPayload {

    @SerializedName("app_version")
    private String appVersion;
    @SerializedName("build_number")
    private String buildNumber;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("ads_module_version")
    private String adsModuleVersion;
    @SerializedName("consent_easy")
    private HashMap<String, String> consentEasy = new HashMap<>();
    @SerializedName("consent_ads")
    private HashMap<String, String> consentAds = new HashMap<>();

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAdsModuleVersion(String adsModuleVersion) {
        this.adsModuleVersion = adsModuleVersion;
    }

    public void putEasyConsent(String key, String value) {
        consentEasy.put(key, value);
    }

    public void putAdsConsent(String key, String value) {
        consentAds.put(key, value);
    }

}
