/*
 * Gson target for the consent reply that maps the consent_easy and consent_ads objects and exposes
 * their three strings through flat getters.
 */
package com.lorrafen.consent.network;

import com.lorrafen.consent.model.ConsentAds;
import com.lorrafen.consent.model.ConsentEasy;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Response for consent request. Used for easy read GSON response.
 */
public class ConsentResponse {

    @SerializedName("consent_easy")
    private ConsentEasy easy;
    @SerializedName("consent_ads")
    private ConsentAds ads;

    /**
     * Gson calls this no-argument constructor, so both parts exist even when the JSON omits them,
     * and the getters then return null instead of throwing.
     */
    ConsentResponse() {
        ads = new ConsentAds();
        easy = new ConsentEasy();
    }

    public String getIabString() {
        return ads.getIabString();
    }

    public String getPolicyVersion() {
        return easy.getPolicyVersion();
    }

    public String getTermsVersion() {
        return easy.getTermsVersion();
    }

    @Override
    public String toString() {
        return "ConsentResponse{ consentEasy=" + easy + ", consentAds=" + ads + "}";
    }

    public static ConsentResponse parse(String json) {
        return new Gson().fromJson(json, ConsentResponse.class);
    }

}
