/*
 * Stand-in for a class of the project's MoPub fork (com.mopub.mobileads.InneractiveRouter, the
 * Inneractive/Fyber adapter's consent router), which no registry here serves. It keeps what the
 * adapter would send with Inneractive requests.
 */
package com.mopub.mobileads;

import android.content.Context;

public class InneractiveRouter {

    private static volatile boolean gdprConsent;
    private static volatile String gdprConsentString;

    public static void setGdprConsent(Context context, boolean consent) {
        gdprConsent = consent;
    }

    public static void setGdprConsentString(Context context, String consentString) {
        gdprConsentString = consentString;
    }
}
