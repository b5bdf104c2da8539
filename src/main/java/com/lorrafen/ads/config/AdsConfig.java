/*
 * Declares the read-only view of the whole ad setup: an old-user flag plus one sub-config each for
 * banner, interstitial, rewarded, native, header bidding, analytics and event aggregation.
 * createDefault fills every slot through the package's builder and leaves native ads disabled.
 */
package com.lorrafen.ads.config;

import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.config.EventAggregatorConfig;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.hb.config.HeaderBiddingConfig;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.nativead.config.NativeAdConfig;
import com.lorrafen.ads.rewarded.config.RewardedConfig;

public interface AdsConfig {

    /**
     * All seven sub-configs must be supplied because the builder's build() throws
     * IllegalArgumentException when any is null; the old-user flag is never set here, so it keeps
     * the implementation's default of false.
     */
    static AdsConfig createDefault() {
        return new AdsConfigImpl.Builder()
                .setBannerConfig(BannerConfig.createDefault())
                .setInterstitialConfig(InterstitialConfig.createDefault())
                .setNativeConfig(NativeAdConfig.disabled())
                .setRewardedConfig(RewardedConfig.createDefault())
                .setHeaderBiddingConfig(HeaderBiddingConfig.createDefault())
                .setAnalyticsConfig(AnalyticsConfig.defaults())
                .setEventAggregatorConfig(EventAggregatorConfig.defaults())
                .build();
    }

    /**
     * @return true if the config marks the user as old
     */
    boolean isOldUser();

    BannerConfig getBannerConfig();


    InterstitialConfig getInterstitialConfig();


    RewardedConfig getRewardedConfig();


    NativeAdConfig getNativeConfig();


    HeaderBiddingConfig getHeaderBiddingConfig();


    AnalyticsConfig getAnalyticsConfig();


    EventAggregatorConfig getEventAggregatorConfig();
}
