/*
 * Stand-in for Facebook Audience Network start-up (com.facebook.ads.AudienceNetworkAds of
 * com.facebook.android:audience-network-sdk), which no registry here serves. The stand-in runs
 * no separate ads process.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static volatile boolean initialized;

    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
