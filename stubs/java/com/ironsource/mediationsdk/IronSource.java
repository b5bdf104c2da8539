/*
 * Stand-in for IronSource (com.ironsource.mediationsdk.IronSource of
 * com.ironsource.sdk:mediationsdk), which no registry here serves. The project only hands it the
 * user's consent, which it keeps.
 */
package com.ironsource.mediationsdk;

public class IronSource {

    private static volatile boolean consent;

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }
}
