/*
 * Stand-in for MoPub's native loader (com.mopub.nativeads.MoPubNative of com.mopub:mopub-sdk),
 * which no registry here serves. makeRequest asks the stand-in ad server
 * (com.mopub.network.AdLoader); it answers static native ads, which the registered
 * MoPubStaticNativeAdRenderer renders (none registered: NATIVE_RENDERER_CONFIGURATION_ERROR).
 */
package com.mopub.nativeads;

import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;

import java.util.ArrayList;
import java.util.List;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final String adUnitId;
    private final List<MoPubAdRenderer> renderers = new ArrayList<>();
    private MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        renderers.add(renderer);
    }

    public void makeRequest(RequestParameters requestParameters) {
        if (listener == null) {
            return;
        }
        // The request parameters are ignored and no keywords are sent, unlike MoPub, which adds
        // their keywords to the request.
        AdLoader.load(adUnitId, "com.mopub.nativeads.MoPubCustomEventNative", null, new AdLoader.Callback() {
            @Override
            public void onResponse(AdResponse response) {
                MoPubNativeNetworkListener current = listener;
                if (current == null) {
                    return;
                }
                MoPubAdRenderer renderer = null;
                // Only a MoPubStaticNativeAdRenderer is picked, whereas MoPub asks each registered
                // renderer whether it supports the loaded ad.
                for (MoPubAdRenderer candidate : renderers) {
                    if (candidate instanceof MoPubStaticNativeAdRenderer) {
                        renderer = candidate;
                        break;
                    }
                }
                if (renderer == null) {
                    current.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
                    return;
                }
                BaseNativeAd ad = new BaseNativeAd("Ad " + response.getCreativeId(),
                        "Stand-in native ad", "Open");
                current.onNativeLoad(new NativeAd(adUnitId, response, renderer, ad));
            }

            @Override
            public void onError(MoPubErrorCode errorCode) {
                MoPubNativeNetworkListener current = listener;
                if (current != null) {
                    current.onNativeFail(errorCode == MoPubErrorCode.NO_FILL || errorCode == MoPubErrorCode.NETWORK_NO_FILL
                            ? NativeErrorCode.NETWORK_NO_FILL : NativeErrorCode.UNSPECIFIED);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        renderers.clear();
    }
}
