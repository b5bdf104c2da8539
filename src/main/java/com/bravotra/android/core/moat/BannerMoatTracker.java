package com.bravotra.android.core.moat;

import android.webkit.WebView;

import com.moat.analytics.mobile.mat.MoatFactory;
import com.moat.analytics.mobile.mat.WebAdTracker;

public class BannerMoatTracker {

    /** A Moat tracker for the ad's web view; null when the Moat library is not in the app. */
    public static WebAdTracker createTracker(WebView view) {
        try {
            return MoatFactory.create().createWebAdTracker(view);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
