/*
 * Turns cross-promo user actions into analytics events sent to the shared AnalyticsHub instance.
 * Every campaign event carries the promo id, the app package, a rewarded flag of 1 or 0, and the
 * campaign's stored impression count read from the preferences. Campaign events are dropped when
 * the promo id is empty. A click records its time so that a close within two seconds can be
 * reported as a miss-click, so trackClick must come before trackMissclick on the same instance.
 */
package com.lorrafen.crosspromo.analytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.analytics.params.EventParam;
import com.lorrafen.crosspromo.CrossPromoPreferences;
import com.lorrafen.crosspromo.model.Campaign;

import java.util.concurrent.TimeUnit;

public class CrossPromoAnalytics {
    private final CrossPromoPreferences settings;
    private final AnalyticsHub analytics;

    /**
     * Set by trackClick and cleared by resetClickState; gates miss-click reporting.
     */
    private boolean clicked;
    /**
     * Taken from the monotonic elapsedRealtime clock, so wall-clock changes do not distort the
     * two-second window.
     */
    private long lastClickTime;

    public CrossPromoAnalytics(CrossPromoPreferences settings) {
        analytics = AnalyticsHub.getInstance();
        this.settings = settings;
        clicked = false;
    }

    /**
     * Carries no campaign data; watched is sent as the rewarded param, 1 or 0.
     */
    public void trackRequest(boolean watched) {
        AnalyticsEvent.create(AdEvent.ad_crosspromo_requested)
                .put(EventParam.rewarded, watched ? 1 : 0)
                .build()
                .send(analytics);
    }

    public void trackShow(Campaign campaign) {
        if(TextUtils.isEmpty(campaign.getPromoId())) return;

        // The count param blocks the calling thread for up to 300 ms waiting for the impression
        // count, and falls back to 0 on timeout or error.
        AnalyticsEvent.create(AdEvent.ad_crosspromo_show)
                .put(EventParam.id, campaign.getPromoId())
                .put(EventParam.app, campaign.getAppPackageName())
                .put(EventParam.count, String.valueOf(settings.getImpressions(campaign.getPromoId())
                        .timeout(300L, TimeUnit.MILLISECONDS).onErrorReturnItem(0).blockingFirst()))
                .put(EventParam.rewarded, campaign.isRewarded() ? 1 : 0)
                .build()
                .send(analytics);
    }

    public void trackClick(Campaign campaign) {
        // Click state is recorded before the promo id check, so it is set even when no click event
        // is sent.
        clicked = true;
        lastClickTime = SystemClock.elapsedRealtime();

        if(TextUtils.isEmpty(campaign.getPromoId())) return;

        AnalyticsEvent.create(AdEvent.ad_crosspromo_click)
                .put(EventParam.id, campaign.getPromoId())
                .put(EventParam.app, campaign.getAppPackageName())
                .put(EventParam.count, String.valueOf(settings.getImpressions(campaign.getPromoId())
                        .timeout(300L, TimeUnit.MILLISECONDS).onErrorReturnItem(0).blockingFirst()))
                .put(EventParam.rewarded, campaign.isRewarded() ? 1 : 0)
                .build()
                .send(analytics);
    }

    public void trackClose(Campaign campaign) {
        if(TextUtils.isEmpty(campaign.getPromoId())) return;

        AnalyticsEvent.create(AdEvent.ad_crosspromo_close)
                .put(EventParam.id, campaign.getPromoId())
                .put(EventParam.app, campaign.getAppPackageName())
                .put(EventParam.count, String.valueOf(settings.getImpressions(campaign.getPromoId())
                        .timeout(300L, TimeUnit.MILLISECONDS).onErrorReturnItem(0).blockingFirst()))
                .put(EventParam.rewarded, campaign.isRewarded() ? 1 : 0)
                .build()
                .send(analytics);
    }

    public void trackMissclick(Campaign campaign) {
        // Send missclick only if promo was clicked
        if (!clicked) return;

        // Send missclick only if promo id is not empty
        if(TextUtils.isEmpty(campaign.getPromoId())) return;

        // Send missclick only if close was clicked in 2s after promo click button
        if (elapsedSince(lastClickTime) < 2000L) {
            // Example: a click at 10,000 ms and a close at 11,500 ms give 1,500 < 2,000, so this
            // is sent; a close at 12,000 ms gives exactly 2,000 and is not.
            AnalyticsEvent.create(AdEvent.ad_crosspromo_missclick)
                    .put(EventParam.id, campaign.getPromoId())
                    .put(EventParam.app, campaign.getAppPackageName())
                    .put(EventParam.count, String.valueOf(settings.getImpressions(campaign.getPromoId())
                            .timeout(300L, TimeUnit.MILLISECONDS).onErrorReturnItem(0).blockingFirst()))
                    .put(EventParam.rewarded, campaign.isRewarded() ? 1 : 0)
                    .build()
                    .send(analytics);
        }

        // Runs whether or not the event was sent, so each click gets at most one miss-click check;
        // the early returns above skip this reset.
        resetClickState();
    }

    private void resetClickState() {
        lastClickTime = 0;
        clicked = false;
    }

    /**
     * The impression tracker passes the HTTP code with 0, or -1 and -1 when the request fails.
     */
    public void trackStatus(Campaign campaign, int statusCode, int errorCode) {
        if(TextUtils.isEmpty(campaign.getPromoId())) return;

        AnalyticsEvent.create(AdEvent.ad_crosspromo_trackStatus)
                .put(EventParam.id, campaign.getPromoId())
                .put(EventParam.app, campaign.getAppPackageName())
                .put(EventParam.count, String.valueOf(settings.getImpressions(campaign.getPromoId())
                        .timeout(300L, TimeUnit.MILLISECONDS).onErrorReturnItem(0).blockingFirst()))
                .put(EventParam.statusCode, String.valueOf(statusCode))
                .put(EventParam.errorCode, String.valueOf(errorCode))
                .put(EventParam.rewarded, campaign.isRewarded() ? 1 : 0)
                .build()
                .send(analytics);
    }

    private long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * With lastClickTime reset to 0, this equals the time since boot.
     */
    private long elapsedSince(long timeInMs) {
        return now() - timeInMs;
    }
}
