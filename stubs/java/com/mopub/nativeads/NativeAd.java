/*
 * Stand-in for MoPub's native ad (com.mopub.nativeads.NativeAd of com.mopub:mopub-sdk), which no
 * registry here serves. getImpressionData is not in stock MoPub; the project's fork has it.
 * prepare(view) records the impression (on the main thread) and makes a tap on the view a click.
 */
package com.mopub.nativeads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mopub.network.AdResponse;
import com.mopub.network.ImpressionData;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final AdResponse adResponse;
    private final MoPubAdRenderer renderer;
    private final BaseNativeAd baseNativeAd;
    private MoPubNativeEventListener listener;
    private boolean impressionRecorded;
    private boolean destroyed;

    NativeAd(String adUnitId, AdResponse adResponse, MoPubAdRenderer renderer, BaseNativeAd baseNativeAd) {
        this.adUnitId = adUnitId;
        this.adResponse = adResponse;
        this.renderer = renderer;
        this.baseNativeAd = baseNativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return renderer;
    }

    public ImpressionData getImpressionData() {
        return adResponse.getImpressionData();
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    public void prepare(final View view) {
        if (destroyed) {
            return;
        }
        view.setOnClickListener(v -> {
            if (!destroyed && listener != null) {
                listener.onClick(v);
            }
        });
        // The impression is recorded once, right after the first prepare, whether or not the view
        // is ever shown; MoPub waits until the view is visible.
        if (!impressionRecorded) {
            impressionRecorded = true;
            main.post(() -> {
                if (!destroyed && listener != null) {
                    listener.onImpression(view);
                }
            });
        }
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    /**
     * Unlike MoPub, the base native ad is not destroyed here.
     */
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
