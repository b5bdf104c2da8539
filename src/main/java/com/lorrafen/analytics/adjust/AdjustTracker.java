package com.lorrafen.analytics.adjust;

import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lorrafen.analytics.AnalyticsModule;
import com.lorrafen.analytics.AnalyticsService;
import com.lorrafen.analytics.event.AnalyticsEvent;

/**
 * Sends the events meant for Adjust as Adjust events: the event name as the event token and every
 * parameter as a callback parameter.
 */
public class AdjustTracker extends AnalyticsModule {

    public AdjustTracker(Context context) {
        super(AnalyticsService.ADJUST);
        initTrigger.onComplete();
    }

    @Override
    protected void logSendingEvent(AnalyticsEvent event) {
        super.logSendingEvent(event);
        final AdjustEvent adjustEvent = new AdjustEvent(event.getName());
        final Bundle data = event.getData();
        for (String key : data.keySet()) {
            final Object value = data.get(key);
            if (value != null) {
                adjustEvent.addCallbackParameter(key, String.valueOf(value));
            }
        }
        Adjust.trackEvent(adjustEvent);
    }
}
