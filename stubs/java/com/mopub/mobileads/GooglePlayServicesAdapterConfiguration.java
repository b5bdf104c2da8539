/*
 * Stand-in for MoPub's AdMob adapter configuration
 * (com.mopub.mobileads.GooglePlayServicesAdapterConfiguration of com.mopub.mediation:admob),
 * which no registry here serves. It holds the network extras ("npa") AdMob requests carry.
 */
package com.mopub.mobileads;

import android.os.Bundle;

public class GooglePlayServicesAdapterConfiguration {

    private static final Bundle npaBundle = new Bundle();

    public static Bundle getNpaBundle() {
        return npaBundle;
    }
}
