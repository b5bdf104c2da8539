package com.belveren.drum.pad.machine.beat.target.common;

/**
 * The user's consent to personalised ads, as the ads SDK forwards it to this network.
 */
public final class MyTargetPrivacy {

    private static volatile Boolean userConsent;

    private MyTargetPrivacy() {
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
