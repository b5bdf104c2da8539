package com.lorrafen.analytics.crashlytics;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrafen.analytics.AnalyticsModule;
import com.lorrafen.analytics.AnalyticsService;
import com.lorrafen.analytics.event.AnalyticsEvent;

/**
 * Writes every primary event to the crash-report log, so a crash report shows the events before
 * it. The hub hands this tracker all primary events by its name.
 */
public class CrashlyticsTracker extends AnalyticsModule {

    public CrashlyticsTracker() {
        super(AnalyticsService.CRASHLYTICS_LOG);
        initTrigger.onComplete();
    }

    @Override
    protected void logSendingEvent(AnalyticsEvent event) {
        super.logSendingEvent(event);
        Crashlytics.log(Log.INFO, "Analytics", event.toString());
    }
}
