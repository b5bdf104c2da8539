/*
 * Stand-in for a class of the project's MoPub fork (com.mopub.mobileads.InMobiGDPR, the InMobi
 * adapter's consent holder), which no registry here serves. It keeps what the adapter would send
 * with InMobi requests.
 */
package com.mopub.mobileads;

public class InMobiGDPR {

    private static volatile boolean consentGranted;
    private static volatile boolean gdprApplicable;

    public static void grantConsent() {
        consentGranted = true;
    }

    public static void revokeConsent() {
        consentGranted = false;
    }

    public static void isGDPRApplicable(boolean applicable) {
        gdprApplicable = applicable;
    }
}
