/*
 * Stand-in for MoPub's interstitial (com.mopub.mobileads.MoPubInterstitial of
 * com.mopub:mopub-sdk), which no registry here serves. getView is not in stock MoPub; the
 * project's fork has it (the view holding the ad response). load asks the stand-in ad server
 * (com.mopub.network.AdLoader); show plays the plain ad through and closes it: shown, then
 * dismissed, on the main thread.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        /**
         * This stub never calls onInterstitialClicked, since nothing is shown that could be
         * tapped; in MoPub it follows a tap on the displayed ad.
         */
        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MoPubView view;
    private InterstitialAdListener listener;
    private String keywords;
    private boolean loading;
    private boolean ready;
    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
        this.view = new MoPubView(activity);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void load() {
        if (destroyed || loading || ready) {
            return;
        }
        loading = true;
        AdLoader.load(adUnitId, "com.mopub.mobileads.HtmlInterstitial", keywords, new AdLoader.Callback() {
            @Override
            public void onResponse(AdResponse response) {
                loading = false;
                if (destroyed) {
                    return;
                }
                view.setAdResponse(response);
                ready = true;
                if (listener != null) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }

            @Override
            public void onError(MoPubErrorCode errorCode) {
                loading = false;
                if (!destroyed && listener != null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, errorCode);
                }
            }
        });
    }

    public boolean show() {
        if (destroyed || !ready) {
            return false;
        }
        ready = false;
        main.post(() -> {
            if (listener != null) {
                listener.onInterstitialShown(this);
            }
        });
        main.post(() -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
        view.destroy();
    }

    public MoPubView getView() {
        return view;
    }
}
