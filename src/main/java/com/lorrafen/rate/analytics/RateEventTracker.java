/*
 * Sends a rate analytics event carrying the stored rate-attempt count, the config version as the
 * id parameter, and the stored view count. The counters are read at send time, so a
 * rate_popup_shown event already includes the view recorded just before it.
 */
package com.lorrafen.rate.analytics;

import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.params.EventParam;
import com.lorrafen.rate.config.RateConfig;
import com.lorrafen.rate.storage.RateStorage;

public final class RateEventTracker {

    private final RateStorage storage;
    private final RateConfig config;
    private final AnalyticsHub analytics;

    public RateEventTracker(RateStorage storage, RateConfig config) {
        this.storage = storage;
        this.config = config;
        this.analytics = AnalyticsHub.getInstance();
    }

    public void trackEvent(RateEvent event) {
        AnalyticsEvent.create(event)
                .put(EventParam.count, String.valueOf(storage.getRateCount()))
                .put(EventParam.id, String.valueOf(config.getVersion()))
                .put(EventParam.viewCount, String.valueOf(storage.getViewCount()))
                .build()
                .send(analytics);
    }
}
