/*
 * Sends one analytics event per config source (main, cross-promo, Firebase) carrying the load time
 * since a caller-given start, formatted by TimeFormatter with TimeStep.STEP_05S.
 */
package com.lorrafen.config.events;

import android.os.SystemClock;

import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.AnalyticsTracker;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.params.EventParam;
import com.lorrafen.analytics.params.TimeFormatter;
import com.lorrafen.analytics.params.TimeStep;

public class ConfigLoadTracker {

    /**
     * Taken once from AnalyticsHub when the tracker is constructed; every event is sent through
     * it.
     */
    private final AnalyticsTracker analytics = AnalyticsHub.getInstance();

    public void trackConfigLoaded(long loadingStartTime) {
        // loadingStartTime should also come from SystemClock.elapsedRealtime, because it is
        // formatted against this reading; the other two methods follow the same pattern.
        long currentTime = SystemClock.elapsedRealtime();
        AnalyticsEvent.create(ConfigLoadEvent.ad_config_loaded)
                .put(EventParam.time_05s, TimeFormatter.format(loadingStartTime, currentTime, TimeStep.STEP_05S))
                .build()
                .send(analytics);
    }

    public void trackCrossPromoLoaded(long loadingStartTime) {
        long currentTime = SystemClock.elapsedRealtime();
        AnalyticsEvent.create(ConfigLoadEvent.ad_crosspromo_config_loaded)
                .put(EventParam.time_05s, TimeFormatter.format(loadingStartTime, currentTime, TimeStep.STEP_05S))
                .build()
                .send(analytics);
    }

    public void trackFirebaseLoaded(long loadingStartTime) {
        long currentTime = SystemClock.elapsedRealtime();
        AnalyticsEvent.create(ConfigLoadEvent.ad_firebase_config_loaded)
                .put(EventParam.time_05s, TimeFormatter.format(loadingStartTime, currentTime, TimeStep.STEP_05S))
                .build()
                .send(analytics);
    }
}
