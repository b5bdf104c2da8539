/*
 * Base analytics tracker for one rewarded ad. It keeps the context and the ad it reports on, fixes
 * the ad name to the rewarded format, and leaves session reset, event building and the cache event
 * to subclasses.
 */
package com.lorrafen.ads.rewarded;

import android.content.Context;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.analytics.AdEventTracker;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;

public abstract class RewardedAnalytics<T extends RewardedAdState> extends AdEventTracker {
    protected final Context context;
    protected final T ad;

    protected RewardedAnalytics(Context context, AnalyticsHub analyticsHub, T ad) {
        super(analyticsHub);
        this.context = context;
        this.ad = ad;
    }

    @Override
    protected final String getAdName() {
        return AdFormat.REWARDED.name;
    }

    /**
     * RewardedAdState calls this when the ad enters STATE_COMPLETE.
     */
    public abstract void resetSessionCounters();

    /**
     * Backs RewardedAdState.getAnalyticsEvent, which the mediator reads for the showing ad.
     */
    public abstract AnalyticsEvent buildEvent();

    /**
     * RewardedAdState calls this when the ad enters STATE_PLAYING.
     */
    public abstract void sendCacheEvent();
}
