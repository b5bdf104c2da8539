package com.belveren.drum.pad.machine.beat.utils.analytics.listeners;

import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.Map;

/**
 * The listener AnalyticsTracker registers at class load: it hears every named event before the
 * event is sent. The events themselves reach Adjust through the analytics hub (provider "adjust",
 * the SDK's AdjustTracker), and nothing in the tree says what more this listener did with them
 * (no event tokens, no filter), so it only writes each event to the debug log.
 */
public class AdjustListener implements EventListener {

    private static final String TAG = AdjustListener.class.getSimpleName();

    @Override
    public void onEvent(String eventName, Map<String, String> params) {
        DebugLog.debug(TAG, "Event " + eventName + " " + params);
    }
}
