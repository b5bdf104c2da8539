// Stand-in for Moat's analytics SDK (not served): makes trackers for ad web views.
package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }
}
