/*
 * Contract shared by the hub and each tracker: two delivery paths plus a name used for routing.
 */
package com.lorrafen.analytics;

import com.lorrafen.analytics.event.AnalyticsEvent;

public interface AnalyticsTracker {

    void sendEvent(AnalyticsEvent analyticsEvent);

    String getName();

    void sendFallbackEvent(AnalyticsEvent analyticsEvent);

}
