/*
 * Reads details of a MoPub interstitial's ad response by passing
 * interstitial.getView().getAdResponse() to AdResponseUtils. It exposes line items, network name,
 * creative id, ad unit name, impression data and an analytics bundle. Every accessor accepts a
 * null interstitial and passes a null response onward instead. The static table maps MoPub adapter
 * class names to short network labels. The calls that must work out which network served the ad
 * are given that table.
 */
package com.lorrafen.ads.interstitial.mopub;

import android.os.Bundle;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.mediation.AdResponseUtils;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;

import java.util.Map;

final class MoPubAdInfo {
    /**
     * Maps the fully qualified class name of a MoPub adapter to the network label reported in
     * analytics. Several built-in MoPub classes (HTML, MRAID, rewarded MRAID, VAST and rewarded
     * VAST) all map to "mopub". AdResponseUtils decides how a class missing from this table is
     * labelled.
     */
    private static final androidx.collection.ArrayMap<String, String> AD_NETWORKS_BY_CLASS = new androidx.collection.ArrayMap<>();

    static {
        // Filled once during class initialisation; no other code in this class writes to the map
        // afterwards.
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.AmazonEventInterstitial", "amazon");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.AppLovinInterstitial", "applovin");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.FacebookInterstitial", "facebook");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.GooglePlayServicesInterstitial", "admob");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.InneractiveInterstitial", "inneractive");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.IronSourceInterstitial", "ironsource");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.HtmlInterstitial", "mopub");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mraid.MraidInterstitial", "mopub");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mraid.RewardedMraidInterstitial", "mopub");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.VastVideoInterstitial", "mopub");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.RewardedVastVideoInterstitial", "mopub");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.SomaMopubAdapterInterstitial", "smaato");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.SomaMopubMultiFormatInterstitialAdapter", "smaato");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.UnityInterstitial", "unity");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.VungleInterstitial", "vungle");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.YandexInterstitial", "yandex");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.MyTargetInterstitial", "mytarget");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.HyBidInterstitial", "pubnative");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.IQzoneIMDInterstitial", "iqzone");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.VerizonInterstitial", "verizon");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.BidMachineInterstitial", "bidmachine");
        AD_NETWORKS_BY_CLASS.put("com.mopub.mobileads.InMobiInterstitialCustomEvent", "inmobi");
    }

    /**
     * Line items as a string map, resolved with the class-to-network table; the adapter and
     * tracker merge these into cached, impression and click events.
     */
    static Map<String, String> getExtras(MoPubInterstitial interstitial) {
        return AdResponseUtils.buildLineItems(interstitial != null ? interstitial.getView().getAdResponse() : null, AD_NETWORKS_BY_CLASS);
    }

    /**
     * Network label for the ad that filled, resolved through the table above from the response.
     */
    static String getNetworkName(MoPubInterstitial interstitial) {
        return AdResponseUtils.getNetworkName(interstitial != null ? interstitial.getView().getAdResponse() : null, AD_NETWORKS_BY_CLASS);
    }

    /**
     * Creative id from the response, with no table lookup needed.
     */
    static String getCreativeId(MoPubInterstitial interstitial) {
        return AdResponseUtils.getCreativeId(interstitial != null ? interstitial.getView().getAdResponse() : null);
    }

    /**
     * Returns AdResponseUtils.getAdUnitName for the interstitial format at index 0, not a URL read
     * from the response. It gives the same result as getClickUrl, because both pass identical
     * arguments.
     */
    static String getImpressionClickUrl(MoPubInterstitial interstitial) {
        return AdResponseUtils.getAdUnitName(interstitial != null ? interstitial.getView().getAdResponse() : null, AD_NETWORKS_BY_CLASS, AdFormat.INTERSTITIAL, 0);
    }

    /**
     * Same call and arguments as getImpressionClickUrl, so click events carry the same ad unit
     * name as impression events.
     */
    static String getClickUrl(MoPubInterstitial interstitial) {
        return AdResponseUtils.getAdUnitName(interstitial != null ? interstitial.getView().getAdResponse() : null, AD_NETWORKS_BY_CLASS, AdFormat.INTERSTITIAL, 0);
    }

    /**
     * Impression data for the response; the tracker passes it to the superclass's onImpression
     * when an impression is sent.
     */
    static ImpressionData getImpressionData(MoPubInterstitial interstitial) {
        return AdResponseUtils.getImpressionData(interstitial != null ? interstitial.getView().getAdResponse() : null);
    }

    /**
     * Bundle form of the impression details, attached only to the copies of cached and impression
     * events routed to the "adjust" provider.
     */
    static Bundle getExtrasBundle(MoPubInterstitial interstitial) {
        return AdResponseUtils.getImpressionBundle(interstitial != null ? interstitial.getView().getAdResponse() : null);
    }
}
