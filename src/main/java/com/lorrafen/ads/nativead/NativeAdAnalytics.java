/*
 * Sends the native ad analytics events through the shared AnalyticsHub singleton, one method per
 * ad lifecycle step: request, failure, cached, needed, impression and click. Each method builds an
 * AnalyticsEvent from a NativeAdEvent constant, attaches parameters and sends it at once. The
 * cached and impression methods send one event to several providers and then a copy to "adjust"
 * that also carries the ad's impression data. Impression and click also send a generic
 * facebook-only event tagged with the native ad format.
 */
package com.lorrafen.ads.nativead;

import android.content.Context;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.analytics.EventParam;
import com.lorrafen.ads.util.DeviceUtils;
import com.lorrafen.analytics.AnalyticsHub;
import com.lorrafen.analytics.event.AnalyticsEvent;
import com.mopub.nativeads.NativeAd;

@SuppressWarnings("WeakerAccess")
final class NativeAdAnalytics {

    private final Context context;
    /**
     * Fetched once per instance; every send in this class goes through this hub.
     */
    private final AnalyticsHub analyticsHub = AnalyticsHub.getInstance();

    /**
     * The context is kept only to read the device orientation when impression and click events are
     * built.
     */
    NativeAdAnalytics(Context context, NativeAdManager controller) {
        this.context = context;
    }

    // TRACKINGS

    //request
    public void trackRequest() {
        AnalyticsEvent.create(NativeAdEvent.ad_native_request)
                .build()
                .send(analyticsHub);
    }

    //request, failed
    public void trackFailed(String error) {
        // The error string is passed through unchanged as the issue parameter.
        AnalyticsEvent.create(NativeAdEvent.ad_native_failed)
                .put(EventParam.issue, error)
                .build()
                .send(analyticsHub);
    }

    //cached
    void trackCached(NativeAd nativeAd, String networkName) {
        // The built event is kept so it can serve as the base for the adjust copy below, which
        // keeps the network name and adds the impression data.
        final AnalyticsEvent event = AnalyticsEvent.create(NativeAdEvent.ad_native_cached)
                .setProvider("facebook", "firebase", "custom")
                .put(EventParam.networkName, networkName)
                .build();
        event.send(analyticsHub);
        event
                .copy(NativeAdEvent.ad_native_cached)
                .setProvider("adjust")
                .putAll(NativeAdUtils.getImpressionBundle(nativeAd))
                .build().send(analyticsHub);
    }

    void trackNeeded(String placement, String key) {
        AnalyticsEvent.create(NativeAdEvent.ad_native_needed)
                .put(EventParam.placement, placement)
                .put(EventParam.type, key)
                .build()
                .send(analyticsHub);
    }

    void trackNeededCached(String key) {
        AnalyticsEvent.create(NativeAdEvent.ad_native_needed_cached)
                .put(EventParam.networkName, key)
                .build()
                .send(analyticsHub);
    }

    //impression
    public void trackImpression(NativeAd nativeAd, String keyname, String usedPlacement, String networkName) {
        // Orientation is read at the moment of the impression, so it reflects the device as the ad
        // was shown.
        final AnalyticsEvent event = AnalyticsEvent.create(NativeAdEvent.ad_native_impression)
                .setProvider("facebook", "firebase", "custom")
                .put(EventParam.placement, usedPlacement)
                .put(EventParam.networkName, networkName)
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.type, keyname)
                .build();
        event.send(analyticsHub);
        event
                .copy(NativeAdEvent.ad_native_impression)
                .setProvider("adjust")
                .putAll(NativeAdUtils.getImpressionBundle(nativeAd))
                .build().send(analyticsHub);
        // A third event with only the native ad type goes to facebook alone, apart from the
        // detailed impression events above.
        AnalyticsEvent.create(NativeAdEvent.AdImpression)
                .put(EventParam.ad_type, AdFormat.NATIVE.apiName)
                .setProvider("facebook")
                .build()
                .send(analyticsHub);
    }

    //clicked
    void trackClick(String key, String usedPlacement, String networkName) {
        AnalyticsEvent.create(NativeAdEvent.ad_native_click)
                .put(EventParam.placement, usedPlacement)
                .put(EventParam.networkName, networkName)
                .put(EventParam.orientation, DeviceUtils.getOrientation(context))
                .put(EventParam.type, key)
                .build()
                .send(analyticsHub);
        // Same pattern as in trackImpression: the detailed click event, then a generic
        // facebook-only click event.
        AnalyticsEvent.create(NativeAdEvent.AdClick)
                .put(EventParam.ad_type, AdFormat.NATIVE.apiName)
                .setProvider("facebook")
                .build()
                .send(analyticsHub);
    }
}
