/*
 * Stand-in for Moat analytics (com.moat.analytics.mobile.mat.MoatFactory of the Moat mobile app
 * SDK), which no registry here serves.
 */
package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

public class MoatFactory {

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView view) {
        return new WebAdTracker(view);
    }
}
