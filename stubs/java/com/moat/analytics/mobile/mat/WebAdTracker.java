/*
 * Stand-in for Moat analytics (com.moat.analytics.mobile.mat.WebAdTracker of the Moat mobile app
 * SDK), which no registry here serves: the tracker of one web ad view; it records whether it
 * tracks.
 */
package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

public class WebAdTracker {

    private final WebView view;
    private TrackerListener listener;
    private boolean tracking;

    WebAdTracker(WebView view) {
        this.view = view;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }
}
