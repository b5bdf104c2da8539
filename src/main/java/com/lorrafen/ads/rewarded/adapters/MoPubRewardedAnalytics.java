/*
 * Tracks analytics for one rewarded ad unit and sends events for its request, cache, impression,
 * click, failed show, finish, expiry and failure. Three timestamps set along the way mark the
 * start of each measured span: request to cache or failure, cache to impression, view failure,
 * finish or expiry, and impression to click. The spans assume the calls come in that order; a
 * timestamp whose method has not run yet is still 0. The cache and impression events go first to
 * one group of providers and then to adjust alone with the ad's response bundle, and high-priority
 * units send an extra "oldUser" event on impression and click.
 */
package com.lorrafen.ads.rewarded.adapters;

import static com.lorrafen.ads.analytics.EventParam.*;
import static com.lorrafen.ads.rewarded.RewardedEvent.*;

import android.content.Context;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.analytics.TimeFormatter;
import com.lorrafen.ads.analytics.TimeStep;
import com.lorrafen.ads.rewarded.RewardedAnalytics;
import com.lorrafen.ads.rewarded.RewardedEvent;
import com.lorrafen.ads.state.ErrorTracker;
import com.lorrafen.ads.util.DeviceUtils;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;

final class MoPubRewardedAnalytics extends RewardedAnalytics<MoPubRewardedUnit> {

    /**
     * Counts onLoaded calls for this tracker and is never reset here; it is pre-incremented, so
     * the first cache sends "1".
     */
    private int cacheCount = 0;
    /**
     * Start points for the time_1s spans; requestStartTime is set in onRequest, cachedTime in
     * onLoaded and impressionTime in sendCacheEvent, and each is 0 until its method first runs.
     */
    private long requestStartTime, cachedTime, impressionTime;

    MoPubRewardedAnalytics(Context context, MoPubRewardedUnit ad) {
        super(context, AnalyticsHub.getInstance(), ad);
    }

    @Override
    public void onRequest() {
        super.onRequest();

        this.requestStartTime = nowMillis();
        // Error tracking for the rewarded format is reset at the start of each request, before the
        // request event goes out.
        ErrorTracker.reset(AdFormat.REWARDED, 0);

        buildEvent(ad_rewarded_request)
                .put(connection, DeviceUtils.getNetworkType(context))
                .put(type, ad.getLoadTypeName())
                .put(orientation, DeviceUtils.getOrientation(context))
                .put(per_user, getCounter("<ad_name>_requests"))
                .put(per_session, String.valueOf(requests.get()))
                .build().send(analytics);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();

        this.cachedTime = nowMillis();
        // The cache event uses the ad's current unit ID for network, creative and URL values, and
        // its time_1s measures from the last request to now.
        AnalyticsEvent event = buildEvent(ad_rewarded_cached)
                .setProvider(
                        "facebook",
                        "firebase",
                        "custom")
                .put(clickTrackingUrl, ad.getClickTrackingUrl())
                .put(type, ad.getLoadTypeName())
                .put(networkName, ad.getNetworkName())
                .put(creativeId, ad.getCreativeId())
                .put(orientation, DeviceUtils.getOrientation(context))
                .put(time_1s, TimeFormatter.formatDuration(requestStartTime, cachedTime, TimeStep.STEP_1S))
                .put(count, String.valueOf(++cacheCount))
                .put(per_user, getCounter("<ad_name>_cached"))
                .put(per_session, String.valueOf(loaded.get()))
                .putAll(ad.getCustomParams())
                .build();
        event.send(analytics);

        // The second send goes only to adjust under the same event name and adds ad.getExtras() on
        // top of the cache event.
        event.copy(ad_rewarded_cached)
                .setProvider("adjust")
                .putAll(ad.getExtras())
                .build().send(analytics);
    }

    @Override
    public void sendCacheEvent() {
        // Impression data is set before the impression event is built. impressionTime starts the
        // span later measured by onClick.
        super.onImpression(ad.getImpressionData());
        this.impressionTime = nowMillis();
        AnalyticsEvent event = buildEvent(ad_rewarded_impression)
                .setProvider(
                        "facebook",
                        "firebase",
                        "custom")
                .put(clickTrackingUrl, ad.getClickTrackingUrl())
                .put(networkName, ad.getNetworkName())
                .put(creativeId, ad.getCreativeId())
                .put(orientation, DeviceUtils.getOrientation(context))
                .put(time_1s, TimeFormatter.formatDuration(cachedTime, impressionTime, TimeStep.STEP_1S))
                .put(placement, ad.getPlacement())
                .put(type, ad.getLoadTypeName())
                .put(per_user, getCounter("<ad_name>_impressions"))
                .put(per_session, String.valueOf(impressions.get()))
                .putAll(ad.getCustomParams())
                .build();
        event.send(analytics);

        // Only units configured with high priority send this extra impression event under the
        // oldUser name.
        if (ad.getHighPriority()) {
            event.copy(ad_rewarded_impression_oldUser).build().send(analytics);
        }

        // Same split as onLoaded: a separate adjust send carrying the response bundle.
        event.copy(ad_rewarded_impression)
                .setProvider("adjust")
                .putAll(ad.getExtras())
                .build().send(analytics);

        // A separate AdImpression event goes only to facebook and carries just the rewarded
        // format's API name.
        AnalyticsEvent.create(RewardedEvent.AdImpression)
                .put(ad_type, AdFormat.REWARDED.apiName)
                .setProvider("facebook")
                .build().send(analytics);
    }

    @Override
    public void onClick() {
        super.onClick();

        long endTime = nowMillis();
        // The click event fills clickTrackingUrl from getClickUrl, not getClickTrackingUrl, and
        // measures time_1s from the last impression to the click.
        AnalyticsEvent event = buildEvent(ad_rewarded_click)
                .put(clickTrackingUrl, ad.getClickUrl())
                .put(placement, ad.getPlacement())
                .put(networkName, ad.getNetworkName())
                .put(creativeId, ad.getCreativeId())
                .put(orientation, DeviceUtils.getOrientation(context))
                .put(type, ad.getLoadTypeName())
                .put(time_1s, TimeFormatter.formatDuration(impressionTime, endTime, TimeStep.STEP_1S))
                .put(per_user, getCounter("<ad_name>_clicks"))
                .put(per_session, String.valueOf(clicks.get()))
                .putAll(ad.getCustomParams())
                .build();
        event.send(analytics);

        if (ad.getHighPriority()) {
            event.copy(ad_rewarded_click_oldUser).build().send(analytics);
        }

        AnalyticsEvent.create(RewardedEvent.AdClick)
                .put(ad_type, AdFormat.REWARDED.apiName)
                .setProvider("facebook")
                .build().send(analytics);
    }

    /**
     * Called from the unit's showAd when the ad is not loaded; the span runs from the last cache
     * to the failed show.
     */
    void trackNeededViewFailed() {
        long endTime = nowMillis();
        AnalyticsEvent.create(ad_rewarded_needed_viewFailed)
                .put(placement, ad.getPlacement())
                .put(orientation, DeviceUtils.getOrientation(context))
                .put(networkName, ad.getNetworkName())
                .put(time_1s, TimeFormatter.formatDuration(cachedTime, endTime, TimeStep.STEP_1S))
                .put(creativeId, ad.getCreativeId())
                .put(type, ad.getLoadTypeName())
                .build()
                .send(analytics);
    }

    /**
     * Sends ad_rewarded_finished, with time_1s measured from the last cache to this call.
     */
    @Override
    public void resetSessionCounters() {
        long endTime = nowMillis();
        AnalyticsEvent.create(ad_rewarded_finished)
                .put(placement, ad.getPlacement())
                .put(type, ad.getLoadTypeName())
                .put(networkName, ad.getNetworkName())
                .put(creativeId, ad.getCreativeId())
                .put(orientation, DeviceUtils.getOrientation(context))
                .put(time_1s, TimeFormatter.formatDuration(cachedTime, endTime, TimeStep.STEP_1S))
                .build()
                .send(analytics);
    }

    /**
     * Called from the unit's handleError for an EXPIRED code; it records only the network, load
     * type and time since the last cache.
     */
    void trackExpired() {
        long endTime = nowMillis();
        AnalyticsEvent.create(ad_rewarded_expired)
                .put(networkName, ad.getNetworkName())
                .put(type, ad.getLoadTypeName())
                .put(time_1s, TimeFormatter.formatDuration(cachedTime, endTime, TimeStep.STEP_1S))
                .build()
                .send(analytics);
    }

    /**
     * Called from the unit's handleError with the error code name for any code other than EXPIRED;
     * time_1s measures from the last request, and the error text goes into the issue parameter.
     */
    @Override
    public void onFailed(String error) {
        super.onFailed(error);

        long endTime = nowMillis();
        AnalyticsEvent.create(ad_rewarded_failed)
                .put(orientation, DeviceUtils.getOrientation(context))
                .put(time_1s, TimeFormatter.formatDuration(requestStartTime, endTime, TimeStep.STEP_1S))
                .put(connection, DeviceUtils.getNetworkType(context))
                .put(type, ad.getLoadTypeName())
                .put(issue, error)
                .build().send(analytics);
    }

    /**
     * Builds a base event with no extra parameters beyond the current unit ID's network, creative
     * and click tracking values.
     */
    @Override
    public AnalyticsEvent buildEvent() {
        // getAdName serves as both the event name and the type parameter.
        return AnalyticsEvent.create(getAdName())
                .put(type, getAdName())
                .put(networkName, ad.getNetworkName())
                .put(creativeId, ad.getCreativeId())
                .put(clickTrackingUrl, ad.getClickTrackingUrl())
                .build();
    }

}
