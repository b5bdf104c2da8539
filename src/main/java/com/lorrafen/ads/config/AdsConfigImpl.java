/*
 * Holds the assembled ad setup behind the AdsConfig interface. The constructor is private, so
 * instances come only from the nested Builder. The Builder creates one object up front, writes
 * each setter's value straight into it, and returns that same object from build() once all seven
 * sub-configs are non-null. The old-user flag is optional and starts as false. Outside the builder
 * nothing writes the fields, so the getters simply read them back.
 */
package com.lorrafen.ads.config;

import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.config.EventAggregatorConfig;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.hb.config.HeaderBiddingConfig;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.nativead.config.NativeAdConfig;
import com.lorrafen.ads.rewarded.config.RewardedConfig;

class AdsConfigImpl implements AdsConfig {


    /**
     * False unless Builder.setOldUser is called; build() does not check it.
     */
    private boolean oldUser;

    /**
     * Each stays null until its builder setter runs, and build() refuses to return a config while
     * any of these seven is null.
     */
    private BannerConfig bannerConfig;
    private InterstitialConfig interstitialConfig;
    private RewardedConfig rewardedConfig;
    private NativeAdConfig nativeConfig;
    private HeaderBiddingConfig headerBiddingConfig;
    private AnalyticsConfig analyticsConfig;
    private EventAggregatorConfig eventAggregatorConfig;

    private AdsConfigImpl() {
        oldUser = false;
    }

    /**
     * Package-private, so only classes in this package, such as AdsConfig.createDefault and
     * AdsConfigDeserializerV1, can assemble a config.
     */
    static class Builder {

        /**
         * The one instance this builder mutates and finally returns, so calling build() twice
         * hands back the same object, and a setter called after build() changes the config already
         * returned.
         */
        private AdsConfigImpl config;

        Builder() {
            config = new AdsConfigImpl();
        }

        /**
         * Like every setter here, this overwrites the earlier value, so the last call wins; null
         * is accepted at this point and only rejected later by build().
         */
        Builder setOldUser(boolean oldUser) {
            config.oldUser = oldUser;
            return this;
        }

        Builder setBannerConfig(BannerConfig bannerConfig) {
            config.bannerConfig = bannerConfig;
            return this;
        }

        Builder setInterstitialConfig(InterstitialConfig interstitialConfig) {
            config.interstitialConfig = interstitialConfig;
            return this;
        }

        Builder setRewardedConfig(RewardedConfig rewardedConfig) {
            config.rewardedConfig = rewardedConfig;
            return this;
        }

        Builder setNativeConfig(NativeAdConfig nativeConfig) {
            config.nativeConfig = nativeConfig;
            return this;
        }

        Builder setHeaderBiddingConfig(HeaderBiddingConfig headerBiddingConfig) {
            config.headerBiddingConfig = headerBiddingConfig;
            return this;
        }

        Builder setAnalyticsConfig(AnalyticsConfig analyticsConfig) {
            config.analyticsConfig = analyticsConfig;
            return this;
        }

        Builder setEventAggregatorConfig(EventAggregatorConfig eventAggregatorConfig) {
            config.eventAggregatorConfig = eventAggregatorConfig;
            return this;
        }

        /**
         * Checks all seven sub-configs at once and throws IllegalArgumentException if any is null,
         * for example a deserializer that returned null for its section.
         */
        public AdsConfigImpl build() {
            if (config.bannerConfig == null
                    || config.interstitialConfig == null
                    || config.rewardedConfig == null
                    || config.nativeConfig == null
                    || config.headerBiddingConfig == null
                    || config.analyticsConfig == null
                    || config.eventAggregatorConfig == null
                    ) {
                throw new IllegalArgumentException("AdsConfig not configured");
            }
            return config;
        }
    }

    @Override
    public boolean isOldUser() {
        return oldUser;
    }

    @Override
    public BannerConfig getBannerConfig() {
        return bannerConfig;
    }


    @Override
    public InterstitialConfig getInterstitialConfig() {
        return interstitialConfig;
    }

    @Override
    public RewardedConfig getRewardedConfig() {
        return rewardedConfig;
    }

    @Override
    public NativeAdConfig getNativeConfig() {
        return nativeConfig;
    }

    @Override
    public HeaderBiddingConfig getHeaderBiddingConfig() {
        return headerBiddingConfig;
    }

    @Override
    public AnalyticsConfig getAnalyticsConfig() {
        return analyticsConfig;
    }

    @Override
    public EventAggregatorConfig getEventAggregatorConfig() {
        return eventAggregatorConfig;
    }

    @Override
    public String toString() {
        return "AdsConfigImpl{" +
                "oldUser=" + oldUser +
                ", bannerConfig=" + bannerConfig +
                ", interstitialConfig=" + interstitialConfig +
                ", rewardedConfig=" + rewardedConfig +
                ", nativeConfig=" + nativeConfig +
                ", headerBiddingConfig=" + headerBiddingConfig +
                ", analyticsConfig=" + analyticsConfig +
                ", eventAggregatorConfig=" + eventAggregatorConfig +
                '}';
    }
}
