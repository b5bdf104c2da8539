package com.lorrafen.consent.model;

/**
 * Consent values handed to the ad networks: whether personalized ads are allowed, whether GDPR
 * applies, and the IAB consent string.
 */
public class ConsentState {

    private final boolean personalized;
    private final boolean gdprApplicable;
    private final String consentString;

    public ConsentState(boolean personalized, boolean gdprApplicable, String consentString) {
        this.personalized = personalized;
        this.gdprApplicable = gdprApplicable;
        this.consentString = consentString;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public boolean isGdprApplicable() {
        return gdprApplicable;
    }

    public String getConsentString() {
        return consentString;
    }

    @Override
    public String toString() {
        return "ConsentState{personalized=" + personalized + ", gdprApplicable=" + gdprApplicable
                + ", consentString='" + consentString + "'}";
    }
}
