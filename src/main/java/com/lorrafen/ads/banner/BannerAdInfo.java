/*
 * Reads details of the ad currently held by a MoPubView for banner analytics by handing the view's
 * ad response to AdResponseUtils. Methods that name the serving network also pass
 * NETWORK_CLASS_NAMES, a fixed table from mediation adapter class names to short network labels,
 * so these lookups share one mapping. All methods are static and keep no state beyond that table,
 * which the static initializer fills once.
 */
package com.lorrafen.ads.banner;

import android.os.Bundle;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.mediation.AdResponseUtils;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;

import java.util.Map;

final class BannerAdInfo {

    /**
     * Several adapter classes share one label: the HTML and MRAID banner classes both map to
     * mopub, and three HyBid classes map to pubnative. ArrayMap keeps lookups compact for this
     * small, fixed set.
     */
    private static final androidx.collection.ArrayMap<String, String> NETWORK_CLASS_NAMES = new androidx.collection.ArrayMap<>();

    static {
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.AmazonEventBanner", "amazon");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.AppLovinBanner", "applovin");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.FacebookBanner", "facebook");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.GooglePlayServicesBanner", "admob");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.HtmlBanner", "mopub");
        NETWORK_CLASS_NAMES.put("com.mopub.mraid.MraidBanner", "mopub");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.InneractiveBanner", "inneractive");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.InneractiveRectangle", "inneractive");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.SomaMopubAdapter", "smaato");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.YandexBanner", "yandex");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.MyTargetBanner", "mytarget");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.HyBidBanner", "pubnative");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.HyBidMRect", "pubnative");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.HyBidLeaderboard", "pubnative");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.IQzoneIMDBanner", "iqzone");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.VerizonBanner", "verizon");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.BidMachineBanner", "bidmachine");
        NETWORK_CLASS_NAMES.put("com.mopub.mobileads.InMobiBannerCustomEvent", "inmobi");
    }

    /**
     * Receives the same label table as getNetworkName, so line items and the network name are
     * labelled from one mapping.
     */
    static Map<String, String> getNetworkMap(MoPubView moPubView) {
        return AdResponseUtils.buildLineItems(moPubView.getAdResponse(), NETWORK_CLASS_NAMES);
    }

    static ImpressionData getImpressionData(MoPubView moPubView) {
        return AdResponseUtils.getImpressionData(moPubView.getAdResponse());
    }

    static Bundle getExtras(MoPubView moPubView) {
        return AdResponseUtils.getImpressionBundle(moPubView.getAdResponse());
    }

    static String getNetworkName(MoPubView moPubView) {
        return AdResponseUtils.getNetworkName(moPubView.getAdResponse(), NETWORK_CLASS_NAMES);
    }

    static String getCreativeId(MoPubView moPubView) {
        return AdResponseUtils.getCreativeId(moPubView.getAdResponse());
    }

    /**
     * The click and impression getters make the identical getAdUnitName call with the banner
     * format and request number, so for the same view and number they give the same result.
     */
    static String getClickTrackingUrl(MoPubView moPubView, int requestNumber) {
        return AdResponseUtils.getAdUnitName(moPubView.getAdResponse(), NETWORK_CLASS_NAMES, AdFormat.BANNER, requestNumber);
    }

    static String getImpressionTrackingUrl(MoPubView view, int requestNumber) {
        return AdResponseUtils.getAdUnitName(view.getAdResponse(), NETWORK_CLASS_NAMES, AdFormat.BANNER, requestNumber);
    }

}
