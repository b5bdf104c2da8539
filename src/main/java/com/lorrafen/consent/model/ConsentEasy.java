/*
 * Gson-mapped holder for the privacy policy and terms revision strings under the keys pp_rev and
 * t_rev; both stay null when the JSON lacks them.
 */
package com.lorrafen.consent.model;

import com.google.gson.annotations.SerializedName;

/**
 * Consent variables related to app settings. Read from GSON response
 */
public class ConsentEasy {

    @SerializedName("pp_rev")
    private String policyVersion;

    @SerializedName("t_rev")
    private String termsVersion;

    public String getPolicyVersion() {
        return policyVersion;
    }

    public String getTermsVersion() {
        return termsVersion;
    }

    @Override
    public String toString() {
        return "ConsentEasy{policyVersion='" + policyVersion + '\'' + ", termsVersion='" + termsVersion + '\'' + '}';
    }
}
