package com.lorrafen.ads.interstitial;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.analytics.AdEventTracker;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;

/**
 * Base interstitial analytics logic.
 *
 * @param <T> {@link InterstitialState}
 */
public abstract class InterstitialAnalyticsEvent<T extends InterstitialState> extends AdEventTracker {

    /**
     * One tracker per interstitial. InterstitialState.dispatchStateChange calls onRequest,
     * onLoaded, sendEvent and onClick on it.
     */
    protected final Context context;
    protected final T interstitial;

    /**
     * Through transitionTo, sendEvent runs once per entry into PLAYING, because PLAYING is refused
     * again until the state changes outside transitionTo.
     */
    protected InterstitialAnalyticsEvent(Context context, AnalyticsHub analytics, T interstitial) {
        super(analytics);
        this.context = context;
        this.interstitial = interstitial;
    }

    /**
     * Called when the interstitial starts playing.
     */
    public abstract void sendEvent();

    /**
     * @return Analytics event of this interstitial.
     */
    @NonNull
    public abstract AnalyticsEvent resetSessionCounters();

    /**
     * @return Interstitial ad name.
     */
    @Override
    protected final String getAdName() {
        return AdFormat.INTERSTITIAL.name;
    }
}
