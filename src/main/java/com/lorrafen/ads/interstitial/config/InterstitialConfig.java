/*
 * Defines the settings for interstitial ads on top of the general config; createDefault builds a
 * disabled instance whose other fields keep their builder defaults.
 */
package com.lorrafen.ads.interstitial.config;

import com.lorrafen.ads.config.GeneralConfig;

public interface InterstitialConfig extends GeneralConfig {

    static InterstitialConfig createDefault() {
        return new InterstitialConfigImpl.InterstitialConfigBuilder().setEnabled(false).build();
    }

    String getAdUnit();

    boolean hasPlacement(String activity);

    long getInterstitialDelay();

    long getRewardedDelay();

}
