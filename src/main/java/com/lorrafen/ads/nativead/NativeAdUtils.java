/*
 * Static helpers that turn a MoPub NativeAd into analytics values: a short network label taken
 * from the renderer's class, and a Bundle of the ad's impression data.
 */
package com.lorrafen.ads.nativead;

import android.os.Bundle;
import android.text.TextUtils;

import com.lorrafen.ads.mediation.AdResponseUtils;
import com.mopub.nativeads.NativeAd;

public final class NativeAdUtils {

    /**
     * Keys are renderer simple class names and values are the short network labels reported in
     * analytics.
     */
    private static final androidx.collection.ArrayMap<String, String> RENDERER_NETWORKS = new androidx.collection.ArrayMap<>();

    static {
        RENDERER_NETWORKS.put("FacebookAdRenderer", "facebook");
        RENDERER_NETWORKS.put("MoPubStaticNativeAdRenderer", "mopub");
        RENDERER_NETWORKS.put("GooglePlayServicesAdRenderer", "admob");
    }

    /**
     * For example, a FacebookAdRenderer gives "facebook". An unmapped renderer gives its own
     * simple class name. "unknown" is returned only when that name is empty, as for an anonymous
     * class.
     */
    public static String getNetworkName(NativeAd nativeAd) {
        final String nativeAdClass = nativeAd.getMoPubAdRenderer().getClass().getSimpleName();
        String rendererName = RENDERER_NETWORKS.get(nativeAdClass);
        if (!TextUtils.isEmpty(rendererName)) return rendererName;
        if (!TextUtils.isEmpty(nativeAdClass)) return nativeAdClass;
        return "unknown";
    }

    public static Bundle getImpressionBundle(NativeAd nativeAd) {
        // A null ad passes null to toBundle instead of failing here.
        return AdResponseUtils.toBundle(nativeAd != null ? nativeAd.getImpressionData() : null);
    }

}
