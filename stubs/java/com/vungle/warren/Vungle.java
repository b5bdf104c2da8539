/*
 * Stand-in for Vungle (com.vungle.warren.Vungle of com.vungle:publisher-sdk-android), which no
 * registry here serves. The project only hands it the consent status, which it keeps.
 */
package com.vungle.warren;

public class Vungle {

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static volatile Consent consent;
    private static volatile String consentMessageVersion;

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        Vungle.consent = status;
        Vungle.consentMessageVersion = consentMessageVersion;
    }
}
