package com.belveren.drum.pad.machine.beat.utils.analytics.listeners;

import java.util.Map;

/**
 * Hears every named event AnalyticsTracker tracks, before the event is built and sent.
 */
public interface EventListener {

    void onEvent(String eventName, Map<String, String> params);
}
