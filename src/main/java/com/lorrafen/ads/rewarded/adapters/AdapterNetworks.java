/*
 * Resolves mediation details for a rewarded ad unit by fetching the MoPub ad response for that
 * unit and passing it to AdResponseUtils helpers. Most helpers also receive a fixed table that
 * maps adapter class names to short network keys. The table is filled once in the static
 * initializer and only read after that. Every accessor is static and depends on no state besides
 * that table, so callers may use them in any order.
 */
package com.lorrafen.ads.rewarded.adapters;

import android.os.Bundle;

import com.lorrafen.ads.AdFormat;
import com.lorrafen.ads.mediation.AdResponseUtils;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.network.ImpressionData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Utility class that contains interaction with networks in MoPub mediation.
 */
final class AdapterNetworks {

    /**
     * Keys are fully qualified adapter class names and values are network keys. Two adapter
     * classes map to the same key, so a key cannot always be traced back to one class.
     */
    private static final androidx.collection.ArrayMap<String,String> networkByAdapter = new androidx.collection.ArrayMap<>();

    static {
        networkByAdapter.put("com.mopub.mobileads.AppLovinRewardedVideo", "applovin");
        networkByAdapter.put("com.mopub.mobileads.FacebookRewardedVideo", "facebook");
        networkByAdapter.put("com.mopub.mobileads.GooglePlayServicesRewardedVideo", "admob");
        networkByAdapter.put("com.mopub.mobileads.SomaMopubRewardedVideoAdapter", "smaato");
        networkByAdapter.put("com.mopub.mobileads.UnityRewardedVideo", "unity");
        networkByAdapter.put("com.mopub.mobileads.VungleRewardedVideo", "vungle");
        networkByAdapter.put("com.mopub.mobileads.IronSourceRewardedVideo", "ironsource");
        networkByAdapter.put("com.mopub.mobileads.MoPubRewardedPlayable", "mopub");
        networkByAdapter.put("com.mopub.mobileads.MoPubRewardedVideo", "mopub");
        networkByAdapter.put("com.mopub.mobileads.InneractiveRewardedVideo", "inneractive");
        networkByAdapter.put("com.mopub.mobileads.MyTargetRewardedVideo", "mytarget");
        networkByAdapter.put("com.mopub.mobileads.IQzoneIMDRewardedVideo", "iqzone");
        networkByAdapter.put("com.mopub.mobileads.BidMachineRewardedVideo", "bidmachine");
        networkByAdapter.put("com.mopub.mobileads.VerizonRewardedVideo", "verizon");
    }

    /**
     * Builds a new fixed-size list from Arrays.asList on each call, so add or remove on it throws
     * UnsupportedOperationException. It names 9 of the 14 classes held in networkByAdapter.
     */
    static List<String> getAdapterClasses() {
        return Arrays.asList(
                "com.mopub.mobileads.AppLovinRewardedVideo",
                "com.mopub.mobileads.FacebookRewardedVideo",
                "com.mopub.mobileads.GooglePlayServicesRewardedVideo",
                "com.mopub.mobileads.SomaMopubRewardedVideoAdapter",
                "com.mopub.mobileads.UnityRewardedVideo",
                "com.mopub.mobileads.VungleRewardedVideo",
                "com.mopub.mobileads.IronSourceRewardedVideo",
                "com.mopub.mobileads.InneractiveRewardedVideo",
                "com.mopub.mobileads.MyTargetRewardedVideo"
        );
    }

    /**
     * Builds line-item extras from the unit's current ad response, using networkByAdapter to turn
     * adapter classes into network keys.
     */
    static Map<String,String> getAdapterExtras(String adUnitId) {
        return AdResponseUtils.buildLineItems(MoPubRewardedVideoManager.getAdResponse(adUnitId),
                networkByAdapter);
    }

    static String getNetworkName(String adUnitId) {
        return AdResponseUtils.getNetworkName(MoPubRewardedVideoManager.getAdResponse(adUnitId),
                networkByAdapter);
    }

    /**
     * The result is the creative id read from the unit's ad response.
     */
    static String getAdUnitId(String adUnitId) {
        return AdResponseUtils.getCreativeId(MoPubRewardedVideoManager.getAdResponse(adUnitId));
    }

    /**
     * Asks for the ad unit name with the rewarded format and a final argument of 0.
     */
    static String getRewardedAdUnit(String adUnitId) {
        return AdResponseUtils.getAdUnitName(MoPubRewardedVideoManager.getAdResponse(adUnitId),
                networkByAdapter, AdFormat.REWARDED, 0);
    }

    /**
     * Makes the same call with the same arguments as getRewardedAdUnit, so both return the same
     * value for a given ad unit.
     */
    static String getRewardedAdSource(String adUnitId) {
        return AdResponseUtils.getAdUnitName(MoPubRewardedVideoManager.getAdResponse(adUnitId),
                networkByAdapter, AdFormat.REWARDED, 0);
    }

    static ImpressionData getImpressionData(String adUnitId) {
        return AdResponseUtils.getImpressionData(MoPubRewardedVideoManager.getAdResponse(adUnitId));
    }

    /**
     * Gives the same response's impression details in Bundle form rather than as an ImpressionData
     * object.
     */
    static Bundle getAdResponseBundle(String adUnitId) {
        return AdResponseUtils.getImpressionBundle(MoPubRewardedVideoManager.getAdResponse(adUnitId));
    }
}
