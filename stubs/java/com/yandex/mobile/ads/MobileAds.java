/*
 * Stand-in for Yandex Mobile Ads (com.yandex.mobile.ads.MobileAds of
 * com.yandex.android:mobileads), which no registry here serves. The project only hands it the
 * user's consent, which it keeps.
 */
package com.yandex.mobile.ads;

public class MobileAds {

    private static volatile boolean userConsent;

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
