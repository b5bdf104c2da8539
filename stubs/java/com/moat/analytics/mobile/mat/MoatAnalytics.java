// Stand-in for Moat's analytics SDK (com.moat.analytics.mobile), which no registry serves:
// only the members com.bravotra calls. Measures nothing; it keeps the started state.
package com.moat.analytics.mobile.mat;

import android.app.Application;

public class MoatAnalytics {
    private static MoatAnalytics instance;
    private MoatOptions options;
    private Application application;

    public static synchronized MoatAnalytics getInstance() {
        if (instance == null) {
            instance = new MoatAnalytics();
        }
        return instance;
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
        this.application = application;
    }
}
