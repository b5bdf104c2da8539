/*
 * Forwards each event to Firebase Analytics, passing its name and its parameter Bundle unchanged.
 */
package com.lorrafen.analytics.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrafen.analytics.AnalyticsModule;
import com.lorrafen.analytics.AnalyticsService;
import com.lorrafen.analytics.event.AnalyticsEvent;

/**
 * Logs the events meant for Firebase to Firebase Analytics with their parameters.
 */
public class FirebaseTracker extends AnalyticsModule {

    private final FirebaseAnalytics firebaseAnalytics;

    public FirebaseTracker(Context context) {
        super(AnalyticsService.FIREBASE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The module is marked ready as soon as the instance is obtained, with no callback to wait
        // for.
        initTrigger.onComplete();
    }

    @Override
    protected void logSendingEvent(AnalyticsEvent event) {
        super.logSendingEvent(event);
        firebaseAnalytics.logEvent(event.getName(), event.getData());
    }
}
