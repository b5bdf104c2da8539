package com.lorrafen.consent.model;

import com.google.gson.annotations.SerializedName;

/**
 * Consent variables related to ads settings. Read from GSON response
 */
public class ConsentAds {

    /**
     * Stays null when the response JSON has no iab_string key.
     */
    @SerializedName("iab_string")
    private String iabString;

    public String getIabString() {
        return iabString;
    }

    @Override
    public String toString() {
        return "ConsentAds{iabString='" + iabString + "'}";
    }
}
