package com.lorrafen.ads.interstitial;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.lorrafen.ads.AdsListener;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;

/**
 * Interface for mediation logic.
 */
public interface InterstitialMediator extends AdsListener, InterstitialController {

    /**
     * Apply configuration.
     */
    @MainThread
    void updateConfig(@NonNull InterstitialConfig config, boolean showImmediately);

    /**
     * Set last rewarded time to block interstitial call.
     */
    @MainThread
    void setRewardedInterval(long lastRewardedTime);

    /**
     * Set last interstitial time to block interstitial call.
     */
    @MainThread
    void setInterstitialInterval(long lastInterstitialTime);
}
