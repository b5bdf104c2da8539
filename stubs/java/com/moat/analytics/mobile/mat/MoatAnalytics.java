/*
 * Stand-in for Moat analytics start-up (com.moat.analytics.mobile.mat.MoatAnalytics of the Moat
 * mobile app SDK), which no registry here serves. A viewability service is not rebuilt: start
 * keeps the options; trackers record their state only.
 */
package com.moat.analytics.mobile.mat;

import android.app.Application;

public class MoatAnalytics {

    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    private volatile MoatOptions options;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
    }
}
