/*
 * Sends analytics for one MoPub interstitial's life: request, cached, needed, impression, click,
 * miss-click, expiry and failure. Most handlers first call the matching superclass hook, stamp the
 * current time and build an event. That event's time_1s is the gap from the previous stage:
 * request to cached, cached to impression, impression to click, cached to needed. Network,
 * creative and extras come from the adapter, which reads them from its current MoPub object. They
 * therefore describe whichever ad that object holds at the moment of sending. Cached and
 * impression events go out twice: once to facebook, firebase and custom, then as an "adjust" copy
 * carrying the extras bundle.
 */
package com.lorrafen.ads.interstitial.mopub;

import android.content.Context;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.analytics.TimeFormatter;
import com.lorrafen.ads.analytics.TimeStep;
import com.lorrafen.ads.interstitial.InterstitialAnalyticsEvent;
import com.lorrafen.ads.interstitial.InterstitialEvent;
import com.lorrafen.ads.state.ErrorTracker;
import com.lorrafen.ads.util.DeviceUtils;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;

@SuppressWarnings("Duplicates")
final class MoPubAnalyticsTracker extends InterstitialAnalyticsEvent<MoPubInterstitialAdapter> {

    /**
     * Stage timestamps set by onRequest, onLoaded, sendEvent and onClick. Each stays 0 until its
     * stage first runs, and then keeps the most recent stamp, so durations can span different ads.
     */
    private long requestTimeMs;
    private long cachedTimeMs;
    private long impressionTimeMs;
    private long clickTimeMs;
    /**
     * True only between an accepted click and the next resetClick; trackClose sends nothing unless
     * it is set.
     */
    private boolean clicked = false;
    /**
     * Miss-click builder prepared at click time with placement, network and creative. trackClose
     * adds orientation and elapsed time before sending it, then it is dropped.
     */
    private AnalyticsEvent.Builder missClickEvent;

    MoPubAnalyticsTracker(Context context, MoPubInterstitialAdapter interstitial) {
        super(context, AnalyticsHub.getInstance(), interstitial);
    }

    @Override
    public void onRequest() {
        super.onRequest();
        requestTimeMs = nowMillis();

        ErrorTracker.reset(AdFormat.INTERSTITIAL, 0);
        // per_user comes from getCounter with the requests key, and per_session is the
        // superclass's requests counter as a string.
        buildEvent(InterstitialEvent.ad_interstitial_request)
                .put(EventParam.connection, DeviceUtils.getNetworkType(context))
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.per_user, getCounter("<ad_name>_requests"))
                .put(EventParam.per_session, String.valueOf(requests.get()))
                .build()
                .send(analytics);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        cachedTimeMs = nowMillis();
        // clickTrackingUrl carries the ad unit name from MoPubAdInfo. time_1s is the
        // request-to-cached gap: a request stamped at 1000 and a load at 3500 give 2500 ms,
        // formatted in 1-second steps.
        AnalyticsEvent ev = AnalyticsEvent.create(InterstitialEvent.ad_interstitial_cached)
                .setProvider("facebook", "firebase", "custom")
                .put(EventParam.clickTrackingUrl, MoPubAdInfo.getImpressionClickUrl(interstitial.getInterstitial()))
                .put(EventParam.networkName, interstitial.getNetworkName())
                .put(EventParam.creativeId, interstitial.getCreativeId())
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.time_1s, TimeFormatter.formatDuration(requestTimeMs, cachedTimeMs, TimeStep.STEP_1S))
                .put(EventParam.connection, DeviceUtils.getNetworkType(context))
                .put(EventParam.per_user, getCounter("<ad_name>_cached"))
                .put(EventParam.per_session, String.valueOf(loaded.get()))
                .putAll(interstitial.getExtras())
                .build();
        ev.send(analytics);

        // Second send: a copy under the same event name, routed to adjust and carrying the extras
        // bundle as well.
        ev = ev.copy(InterstitialEvent.ad_interstitial_cached).setProvider("adjust").putAll(interstitial.getExtrasBundle()).build();
        ev.send(analytics);
    }

    @Override
    public void sendEvent() {
        // The superclass counts the impression through onImpression with MoPub's impression data,
        // rather than through super.sendEvent.
        super.onImpression(interstitial.getImpressionData());
        impressionTimeMs = nowMillis();
        AnalyticsEvent ev = buildEvent(InterstitialEvent.ad_interstitial_impression)
                .setProvider("facebook", "firebase", "custom")
                .put(EventParam.clickTrackingUrl, MoPubAdInfo.getImpressionClickUrl(interstitial.getInterstitial()))
                .put(EventParam.networkName, interstitial.getNetworkName())
                .put(EventParam.creativeId, interstitial.getCreativeId())
                .put(EventParam.placement, interstitial.getPlacement())
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.time_1s, TimeFormatter.formatDuration(cachedTimeMs, impressionTimeMs, TimeStep.STEP_1S))
                .put(EventParam.per_user, getCounter("<ad_name>_impressions"))
                .put(EventParam.per_session, String.valueOf(impressions.get()))
                .putAll(interstitial.getExtras())
                .build();
        ev.send(analytics);
        // Force-cache mode, taken from the config's enabled flag in updateAdUnit, also sends an
        // oldUser copy of the impression.
        if (interstitial.isForceCache()) {
            ev.copy(InterstitialEvent.ad_interstitial_impression_oldUser).build().send(analytics);
        }
        ev.copy(InterstitialEvent.ad_interstitial_impression).setProvider("adjust").putAll(interstitial.getExtrasBundle()).build().send(analytics);
        // A separate AdImpression event for facebook carries only the ad type.
        AnalyticsEvent.create(InterstitialEvent.AdImpression)
                .put(EventParam.ad_type, AdFormat.INTERSTITIAL.apiName)
                .setProvider("facebook")
                .build()
                .send(analytics);
    }

    @Override
    public void onClick() {
        // A click whose elapsedSince from the last accepted click is under 100 is logged and
        // dropped, so two callbacks 40 ms apart count as one click.
        if (elapsedSince(clickTimeMs) < 100L) {
            AdsLog.logInfo(LogCategory.INTER, "Multiple click event filtered");
            return;
        }
        super.onClick();
        clicked = true;
        clickTimeMs = nowMillis();
        // Built but not sent here; it waits for trackClose, which sends it only if the ad closes
        // within 2000 ms of this click.
        missClickEvent = AnalyticsEvent.create(InterstitialEvent.ad_interstitial_missClick)
                .put(EventParam.placement, interstitial.getPlacement())
                .put(EventParam.networkName, interstitial.getNetworkName())
                .put(EventParam.creativeId, interstitial.getCreativeId());
        // time_1s here runs from impression to click, and clickTrackingUrl again holds the ad unit
        // name rather than a URL.
        AnalyticsEvent ev = buildEvent(InterstitialEvent.ad_interstitial_click)
                .put(EventParam.clickTrackingUrl, MoPubAdInfo.getClickUrl(interstitial.getInterstitial()))
                .put(EventParam.networkName, interstitial.getNetworkName())
                .put(EventParam.creativeId, interstitial.getCreativeId())
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.placement, interstitial.getPlacement())
                .put(EventParam.time_1s, TimeFormatter.formatDuration(impressionTimeMs, clickTimeMs, TimeStep.STEP_1S))
                .put(EventParam.per_user, getCounter("<ad_name>_clicks"))
                .put(EventParam.per_session, String.valueOf(clicks.get()))
                .putAll(interstitial.getExtras())
                .build();
        ev.send(analytics);
        if (interstitial.isForceCache()) {
            ev.copy(InterstitialEvent.ad_interstitial_click_oldUser).build().send(analytics);
        }
        // Facebook-only AdClick event with just the ad type, sent for every accepted click whether
        // or not force-cache is on.
        AnalyticsEvent.create(InterstitialEvent.AdClick)
                .put(EventParam.ad_type, AdFormat.INTERSTITIAL.apiName)
                .setProvider("facebook")
                .build()
                .send(analytics);
    }

    /**
     * Reached from the controller's onForeground through reportClosed. Without a prior click nothing
     * is sent. Click state is always reset, so one click yields at most one miss-click.
     */
    void trackClose() {
        if (!clicked) {
            return;
        }
        // a close shortly after a click is reported as a miss-click
        if (elapsedSince(clickTimeMs) < 2000L) {
            // Read into a local before the null check; the builder is null when resetClick has
            // already run.
            AnalyticsEvent.Builder event = this.missClickEvent;
            if (event != null) {
                // time_01s is click to close in 0.1-second steps: a click at 10000 and a close at
                // 11300 give a 1300 ms gap.
                event.put(EventParam.orientation, DeviceUtils.getOrientation(context))
                        .put(EventParam.time_01s, TimeFormatter.formatDuration(clickTimeMs, nowMillis(), TimeStep.STEP_01S))
                        .build()
                        .send(analytics);
            }
        }
        // A close 2000 ms or more after the click reaches here without sending anything.
        resetClick();
    }

    /**
     * Puts click tracking back to its pre-click values, so the next click starts from a zero
     * timestamp.
     */
    private void resetClick() {
        clickTimeMs = 0L;
        clicked = false;
        missClickEvent = null;
    }

    @Override
    public void onNeeded() {
        super.onNeeded();
        long time = nowMillis();
        // time_1s runs from the most recent onLoaded stamp, or from 0 if nothing has loaded yet.
        buildEvent(InterstitialEvent.ad_interstitial_needed)
                .put(EventParam.placement, interstitial.getPlacement())
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.time_1s, TimeFormatter.formatDuration(cachedTimeMs, time, TimeStep.STEP_1S))
                .put(EventParam.per_user, getCounter("<ad_name>_needed"))
                .put(EventParam.per_session, String.valueOf(needed.get()))
                .build()
                .send(analytics);
    }

    @Override
    public void onNeededCached() {
        super.onNeededCached();
        long time = nowMillis();
        // show sends this only when a loaded MoPub object is present, right after onNeeded, with
        // the same cached-to-now timing.
        AnalyticsEvent.create(InterstitialEvent.ad_interstitial_needed_cached)
                .put(EventParam.placement, interstitial.getPlacement())
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.time_1s, TimeFormatter.formatDuration(cachedTimeMs, time, TimeStep.STEP_1S))
                .put(EventParam.per_user, getCounter("<ad_name>_needed_cached"))
                .put(EventParam.per_session, String.valueOf(neededCached.get()))
                .build()
                .send(analytics);
    }

    /**
     * Reports a show request that found no ready ad. show passes the most recent MoPub error code
     * name, or "other" if no load has failed yet.
     */
    void sendCounter(String issue) {
        AnalyticsEvent.create(InterstitialEvent.ad_interstitial_needed_failed)
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.connection, DeviceUtils.getNetworkType(context))
                .put(EventParam.issue, issue)
                .build()
                .send(analytics);
    }

    /**
     * The adapter calls this instead of onFailed for EXPIRED, so an expiry skips super.onFailed;
     * time_1s is how long the ad sat cached.
     */
    void trackExpired() {
        long time = nowMillis();
        AnalyticsEvent.create(InterstitialEvent.ad_interstitial_expired)
                .put(EventParam.networkName, interstitial.getNetworkName())
                .put(EventParam.time_1s, TimeFormatter.formatDuration(cachedTimeMs, time, TimeStep.STEP_1S))
                .build()
                .send(analytics);
    }

    @Override
    public void onFailed(String message) {
        super.onFailed(message);
        long time = nowMillis();

        // Failure duration runs from the last request stamp, not from the last load.
        AnalyticsEvent.create(InterstitialEvent.ad_interstitial_failed)
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.connection, DeviceUtils.getNetworkType(context))
                .put(EventParam.time_1s, TimeFormatter.formatDuration(requestTimeMs, time, TimeStep.STEP_1S))
                .put(EventParam.issue, message)
                .build()
                .send(analytics);
    }

    @Override
    public AnalyticsEvent resetSessionCounters() {
        // Builds but does not send an event named by getAdName(), carrying the current network,
        // creative and ad unit name; the caller decides what to do with it.
        return AnalyticsEvent.create(getAdName())
                .put(EventParam.type, getAdName())
                .put(EventParam.networkName, interstitial.getNetworkName())
                .put(EventParam.creativeId, interstitial.getCreativeId())
                .put(EventParam.clickTrackingUrl, interstitial.getClickTrackingUrl())
                .build();
    }

}
