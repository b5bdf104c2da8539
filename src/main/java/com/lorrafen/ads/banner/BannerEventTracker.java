/*
 * Sends banner ad lifecycle analytics (request, load, failure, impression, click and miss-click),
 * each event carrying device, settings and ad-response details from BannerAdInfo. Timestamps kept
 * between calls let each event report how long the previous step took, so the expected call order
 * is sendRequest, onBannerLoaded, onBannerImpression, then onBannerClick, with
 * resetSessionCounters closing a click. Each lifecycle method first calls the matching base
 * tracker hook and then builds its events. Load and impression events go out twice: once to one
 * group of providers, and once as a copy to adjust with the impression bundle added.
 */
package com.lorrafen.ads.banner;

import android.content.Context;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.analytics.AdEventTracker;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.analytics.TimeFormatter;
import com.lorrafen.ads.analytics.TimeStep;
import com.lorrafen.ads.state.ErrorTracker;
import com.lorrafen.ads.util.DeviceUtils;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.mopub.mobileads.MoPubView;

final class BannerEventTracker extends AdEventTracker {

    private final Context context;
    private final BannerManager settings;

    /**
     * Wall-clock marks of the latest request, load, impression and click. Each event measures the
     * span from the previous mark, so a step reported out of order is measured against a stale
     * mark or a zero one.
     */
    private long requestTime;
    private long loadedTime;
    private long impressionTime;
    private long clickTime;

    /**
     * Set by an accepted click and cleared by resetClickState. clickedView is kept so a later
     * miss-click event can still name the network and creative of the clicked view.
     */
    private boolean clicked;
    private MoPubView clickedView;

    BannerEventTracker(Context context, BannerManager settings) {
        super(AnalyticsHub.getInstance());
        this.context = context;
        this.settings = settings;

        clicked = false;
    }

    @Override
    protected String getAdName() {
        return AdFormat.BANNER.name;
    }

    public void sendRequest(int attempt) {
        super.onRequest();
        // requestTime is the start mark for both the load duration in onBannerLoaded and the
        // failure duration in onFailed.
        requestTime = nowMillis();
        ErrorTracker.reset(AdFormat.BANNER, attempt);

        buildEvent(BannerEvent.ad_banner_request)
                .put(EventParam.connection, DeviceUtils.getNetworkType(context))
                .put(EventParam.mode, settings.getMode())
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .build()
                .send(analytics);
    }

    public void onBannerLoaded(MoPubView moPubView, int requestNumber) {
        super.onLoaded();
        loadedTime = nowMillis();

        // Load time is the span from requestTime to loadedTime in one-second steps. For example, a
        // request at 1000 ms and a load at 3500 ms give the formatter a 2500 ms span.
        AnalyticsEvent event = buildEvent(BannerEvent.ad_banner_loaded)
                .setProvider("facebook", "firebase", "custom")
                .put(EventParam.clickTrackingUrl, BannerAdInfo.getClickTrackingUrl(moPubView, requestNumber))
                .put(EventParam.networkName, BannerAdInfo.getNetworkName(moPubView))
                .put(EventParam.creativeId, BannerAdInfo.getCreativeId(moPubView))
                .put(EventParam.time_1s, TimeFormatter.formatDuration(requestTime, loadedTime, TimeStep.STEP_1S))
                .put(EventParam.connection, DeviceUtils.getNetworkType(context))
                .put(EventParam.mode, settings.getMode())
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .putAll(BannerAdInfo.getNetworkMap(moPubView))
                .build();

        event.send(analytics);
        // The copy reuses the built parameters under the same event name but goes only to adjust,
        // with the response's impression bundle added.
        event.copy(BannerEvent.ad_banner_loaded)
                .setProvider("adjust")
                .putAll(BannerAdInfo.getExtras(moPubView))
                .build()
                .send(analytics);
    }

    public void onBannerImpression(MoPubView moPubView, int requestNumber) {
        super.onImpression(BannerAdInfo.getImpressionData(moPubView));
        impressionTime = nowMillis();

        final AnalyticsEvent event = buildEvent(BannerEvent.ad_banner_impression)
                .setProvider("facebook", "firebase", "custom")
                .put(EventParam.clickTrackingUrl, BannerAdInfo.getClickTrackingUrl(moPubView, requestNumber))
                .put(EventParam.placement, settings.getPlacement())
                .put(EventParam.place, settings.getPosition().getName())
                .put(EventParam.networkName, BannerAdInfo.getNetworkName(moPubView))
                .put(EventParam.creativeId, BannerAdInfo.getCreativeId(moPubView))
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.mode, settings.getMode())
                .put(EventParam.time_1s, TimeFormatter.formatDuration(loadedTime, impressionTime, TimeStep.STEP_1S))
                .putAll(BannerAdInfo.getNetworkMap(moPubView))
                .build();

        event.send(analytics);

        // With auto-show on, a duplicate of the impression is also sent to all providers under the
        // oldUser event name.
        if (settings.isAutoShow()) {
            event.copy(BannerEvent.ad_banner_impression_oldUser)
                    .setProvider(new String[]{"all"})
                    .build()
                    .send(analytics);
        }

        event.copy(BannerEvent.ad_banner_impression)
                .setProvider("adjust")
                .putAll(BannerAdInfo.getExtras(moPubView))
                .build()
                .send(analytics);

        // A separate generic impression event, carrying only the banner API name as ad type, goes
        // to facebook.
        AnalyticsEvent.create(BannerEvent.AdImpression)
                .put(EventParam.ad_type, AdFormat.BANNER.apiName)
                .setProvider("facebook")
                .build()
                .send(analytics);
    }

    public void onBannerClick(MoPubView view, int requestNumber) {
        // When less than 100 ms have passed since clickTime, the call logs and returns before any
        // state or event changes. clickTime therefore keeps the first accepted click's time, and
        // the repeat is never counted.
        if (elapsedSince(clickTime) < 100L) {
            AdsLog.logInfo(LogCategory.BANNER, "Multiple click event filtered");
            return;
        }

        super.onClick();
        this.clicked = true;
        this.clickedView = view;
        clickTime = nowMillis();

        // Unlike the load and impression events, the click event sets no provider list and takes
        // its tracking value from getImpressionTrackingUrl. Its duration runs from the impression
        // mark to this click.
        AnalyticsEvent event = buildEvent(BannerEvent.ad_banner_click)
                .put(EventParam.clickTrackingUrl, BannerAdInfo.getImpressionTrackingUrl(view, requestNumber))
                .put(EventParam.placement, settings.getPlacement())
                .put(EventParam.place, settings.getPosition().getName())
                .put(EventParam.networkName, BannerAdInfo.getNetworkName(view))
                .put(EventParam.creativeId, BannerAdInfo.getCreativeId(view))
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.mode, settings.getMode())
                .put(EventParam.time_1s, TimeFormatter.formatDuration(impressionTime, clickTime, TimeStep.STEP_1S))
                .putAll(BannerAdInfo.getNetworkMap(view))
                .build();

        event.send(analytics);

        // This oldUser copy keeps the original event's providers, whereas the impression path
        // sends its copy to all.
        if (settings.isAutoShow()) {
            event.copy(BannerEvent.ad_banner_click_oldUser)
                    .build()
                    .send(analytics);
        }

        AnalyticsEvent.create(BannerEvent.AdClick)
                .put(EventParam.ad_type, AdFormat.BANNER.apiName)
                .setProvider("facebook")
                .build()
                .send(analytics);
    }

    public void resetSessionCounters() {
        // Without an accepted click since the last reset there is nothing to report or clear.
        if (!clicked) {
            return;
        }

        // a click followed by this call within 2 seconds is reported as a miss-click
        if (elapsedSince(clickTime) < 2000L) {
            AnalyticsEvent.create(BannerEvent.ad_banner_missClick)
                    .put(EventParam.placement, settings.getPlacement())
                    .put(EventParam.place, settings.getPosition().getName())
                    .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                    .put(EventParam.networkName, BannerAdInfo.getNetworkName(clickedView))
                    .put(EventParam.creativeId, BannerAdInfo.getCreativeId(clickedView))
                    .put(EventParam.time_01s, TimeFormatter.formatDuration(clickTime, nowMillis(), TimeStep.STEP_01S))
                    .build()
                    .send(analytics);
        }

        // Runs whether or not a miss-click was sent, so one click yields at most one miss-click
        // report.
        resetClickState();
    }

    private void resetClickState() {
        clickTime = 0L;
        clicked = false;
        clickedView = null;
    }

    @Override
    public void onFailed(String errorCode) {
        super.onFailed(errorCode);
        final long failedTime = nowMillis();

        // Unlike the other lifecycle events, this one is made with AnalyticsEvent.create rather
        // than buildEvent and carries no ad-response fields.
        AnalyticsEvent.create(BannerEvent.ad_banner_failed)
                .put(EventParam.time_1s, TimeFormatter.formatDuration(requestTime, failedTime, TimeStep.STEP_1S))
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.connection, DeviceUtils.getNetworkType(context))
                .put(EventParam.mode, settings.getMode())
                .build()
                .send(analytics);
    }

    public AnalyticsEvent createAdInfoEvent(MoPubView moPubView, int requestNumber) {
        // Returns null when the view holds no ad response, so callers must check before sending.
        // Otherwise the event is named and typed with the banner ad name.
        if (moPubView.getAdResponse() == null) return null;

        return AnalyticsEvent.create(getAdName())
                .put(EventParam.type, getAdName())
                .put(EventParam.networkName, BannerAdInfo.getNetworkName(moPubView))
                .put(EventParam.creativeId, BannerAdInfo.getCreativeId(moPubView))
                .put(EventParam.clickTrackingUrl, BannerAdInfo.getClickTrackingUrl(moPubView, requestNumber))
                .build();
    }

}
