// Stand-in for Moat's analytics SDK (not served): a tracker of one ad web view. Measures nothing;
// it keeps whether tracking is on.
package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

public class WebAdTracker {
    private final WebView webView;
    private TrackerListener listener;
    private boolean tracking;

    WebAdTracker(WebView webView) {
        this.webView = webView;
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
