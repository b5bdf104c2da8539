package com.lorrafen.ads;

import com.lorrafen.ads.analytics.revenue.ImpressionDataProvider;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.rx.Optional;

public interface AdsListener extends ImpressionDataProvider {

    void setEnabled(boolean isEnabled);

    void setRetryLimit(int limit);

    void onAdShown();

    void onAdClosed();

    /**
     * Returns an Optional, so callers must handle an empty result.
     */
    Optional<AnalyticsEvent> getEventStream();
}
