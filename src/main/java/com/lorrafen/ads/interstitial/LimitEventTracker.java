/*
 * Sends one ad_interstitial_limited analytics event each time BaseInterstitial refuses a show
 * because of an interstitial or rewarded time limit.
 */
package com.lorrafen.ads.interstitial;

import com.lorrafen.ads.analytics.AdTimeKind;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;

/**
 * Tracks interstitial limit by rewarded or itself.
 */
final class LimitEventTracker {

    private final AnalyticsHub analytics = AnalyticsHub.getInstance();

    void trackLimit(AdTimeKind timeKind, long limitPeriod) {
        // reason is the AdTimeKind name and time_1s the limit in whole seconds, truncated: 45500
        // ms is sent as "45".
        AnalyticsEvent.create((Object) InterstitialEvent.ad_interstitial_limited)
                .put(EventParam.reason, timeKind.name())
                .put(EventParam.time_1s, String.valueOf(limitPeriod / 1000L))
                .build()
                .send(analytics);
    }
}
