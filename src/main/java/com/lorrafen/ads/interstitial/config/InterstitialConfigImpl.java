/*
 * Holds one interstitial configuration, which can only be filled in through the nested builder
 * because the constructor is private. The builder creates the instance up front and each setter
 * writes a field directly. build hands back that same object, so setters called after build still
 * change it. Fields that are never set keep their initial values, including enabled as true.
 */
package com.lorrafen.ads.interstitial.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Model class for ads interstitial module
 */

class InterstitialConfigImpl implements InterstitialConfig {

    /**
     * Defaults to true, so a config parsed without an enabled flag is on; createDefault overrides
     * this to false.
     */
    private boolean enabled = true;
    private String adUnit;
    /**
     * A set, so a placement added twice is kept once, and hasPlacement only matches exact,
     * case-sensitive names.
     */
    private Set<String> placements = new HashSet<>();
    private long delay;
    private long rewardedDelay = 0;
    /**
     * No builder setter changes this, so getRetryDelay always returns 15000.
     */
    private long retryTimeout = 15000;
    private boolean retryBackoff = false;

    private InterstitialConfigImpl() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getAdUnit() {
        return adUnit;
    }

    /**
     * Returns retryTimeout. The parsed interstitial delay comes from getInterstitialDelay.
     */
    @Override
    public long getRetryDelay() {
        return retryTimeout;
    }

    @Override
    public boolean isRetryBackoff() {
        return retryBackoff;
    }

    @Override
    public boolean hasPlacement(String placement) {
        return placements.contains(placement);
    }

    @Override
    public long getInterstitialDelay() {
        return delay;
    }

    @Override
    public long getRewardedDelay() {
        return rewardedDelay;
    }

    @Override
    public String toString() {
        return "InterstitialConfigImpl{" +
                "enabled=" + enabled +
                ", adUnit='" + adUnit + '\'' +
                ", placements=" + placements +
                ", delay=" + delay +
                ", rewardedDelay=" + rewardedDelay +
                ", retryTimeout=" + retryTimeout +
                ", retryBackoff=" + retryBackoff +
                '}';
    }

    static class InterstitialConfigBuilder {
        /**
         * Created together with the builder, so every build call on one builder returns the same
         * shared instance.
         */
        private InterstitialConfigImpl config = new InterstitialConfigImpl();

        InterstitialConfigBuilder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        InterstitialConfigBuilder setAdUnit(String adUnit) {
            config.adUnit = adUnit;
            return this;
        }

        InterstitialConfigBuilder addPlacements(Collection<? extends String> placements) {
            // Adds to the existing placements instead of replacing them, so repeated calls
            // accumulate.
            config.placements.addAll(placements);
            return this;
        }

        InterstitialConfigBuilder setDelay(long delay) {
            config.delay = delay;
            return this;
        }

        InterstitialConfigBuilder setRewardedDelay(long rewardedDelay) {
            config.rewardedDelay = rewardedDelay;
            return this;
        }

        InterstitialConfigBuilder setRetryBackoff(boolean retryBackoff) {
            config.retryBackoff = retryBackoff;
            return this;
        }

        public InterstitialConfigImpl build() {
            return config;
        }
    }

}
