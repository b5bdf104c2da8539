/*
 * No-op hooks for the five MoPub interstitial listener events, to which MoPubInterstitialAdapter
 * forwards each event; the controller's forwarder subclass overrides all five and calls these
 * empty bodies first.
 */
package com.lorrafen.ads.interstitial.mopub;

import com.mopub.mobileads.MoPubErrorCode;

/**
 * Callback for MoPubInterstitialAdapter.
 */
class InterstitialCallbacks {

    public void onLoaded(MoPubInterstitialAdapter interstitial) {
    }

    public void onFailed(MoPubInterstitialAdapter interstitial, MoPubErrorCode errorCode) {
    }

    /**
     * Called when interstitial has been shown.
     */
    public void onShown(MoPubInterstitialAdapter interstitial) {
    }

    public void onClicked(MoPubInterstitialAdapter interstitial) {
    }

    public void onDismissed(MoPubInterstitialAdapter interstitial) {
    }
}
