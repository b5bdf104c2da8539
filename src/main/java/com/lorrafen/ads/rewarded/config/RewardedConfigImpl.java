/*
 * Holds the rewarded feature settings. An instance can only be created and filled through the
 * nested Builder, which writes straight into one instance and returns that same instance from
 * build. The builder keeps its reference, so setters called after build still change the returned
 * object.
 */
package com.lorrafen.ads.rewarded.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class RewardedConfigImpl implements RewardedConfig {

    /**
     * Defaults to true, so a config built without setEnabled is enabled.
     * RewardedConfig.createDefault sets it to false explicitly.
     */
    private boolean enabled = true;

    private String firstAdUnit;

    private String secondAdUnit;

    /**
     * A set, so duplicate placements collapse into one. Lookups are exact, case-sensitive string
     * matches.
     */
    private Set<String> placements = new HashSet<>();

    /**
     * No builder setter touches this, so getRetryDelay always returns 15,000.
     */
    private long retryTimeout = 15_000L;

    private boolean retryBackoff = false;

    private RewardedConfigImpl() {
        // hide constructor
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getFirstAdUnit() {
        return firstAdUnit;
    }

    @Override
    public String getSecondAdUnit() {
        return secondAdUnit;
    }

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
        // Returns false for null unless null itself was added.
        return placements.contains(placement);
    }

    @Override
    public String toString() {
        return "RewardedConfigImpl{" +
                "enabled=" + enabled +
                ", firstAdUnit='" + firstAdUnit + '\'' +
                ", secondAdUnit='" + secondAdUnit + '\'' +
                ", placements=" + placements +
                ", retryTimeout=" + retryTimeout +
                ", retryBackoff=" + retryBackoff +
                '}';
    }

    static class Builder {

        /**
         * Each Builder creates exactly one config instance when it is constructed.
         */
        private RewardedConfigImpl config = new RewardedConfigImpl();

        Builder setEnabled(final boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        Builder setFirstAdUnit(final String adUnit) {
            config.firstAdUnit = adUnit;
            return this;
        }

        Builder setSecondAdUnit(final String adUnit) {
            config.secondAdUnit = adUnit;
            return this;
        }

        Builder addPlacements(final Collection<? extends String> placements) {
            // Placements accumulate across calls instead of replacing earlier ones. A null
            // collection makes addAll throw NullPointerException.
            config.placements.addAll(placements);
            return this;
        }

        Builder setRetryBackoff(final boolean backoff) {
            config.retryBackoff = backoff;
            return this;
        }

        public RewardedConfigImpl build() {
            return config;
        }

    }
}
