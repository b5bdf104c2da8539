/*
 * Holds banner settings as plain fields with defaults, filled only through the nested Builder. The
 * Builder writes straight into one instance and hands that same instance back from build, and the
 * getters return the fields unchanged.
 */
package com.lorrafen.ads.banner.config;

class BannerConfigImpl implements BannerConfig {

    /**
     * These defaults apply to any key the deserializer does not find: banners on, placement
     * default, no ad units and a switch barrier of 0.
     */
    private boolean enabled = true;
    private String placement = "default";
    private String firstAdUnit = null;
    private String secondAdUnit = null;
    private int switchBarrier = 0;

    /**
     * All times are in milliseconds: expiry is 300000 (five minutes), precache show 15000 and
     * precache load 2000.
     */
    private long expirationTime = 300 * 1000L;
    private boolean precacheEnabled = true;
    private long precacheTimeShow = 15 * 1000L;
    private long precacheTimeLoad = 2 * 1000L;

    /**
     * No builder setter exists for this, so it is always 10 s. getRetryDelay returns it.
     */
    private long retryTimeout = 10 * 1000L;
    /**
     * Stays off unless the deserializer reads banner_retry_backoff as exactly 1.
     */
    private boolean retryBackoff = false;

    /**
     * Private so that instances come only from the Builder, which as a nested class can set the
     * fields directly.
     */
    private BannerConfigImpl() {
        //use builder to set properties
    }

    @Override
    public boolean isEnabled() {
        return enabled;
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
    public String getFirstAdUnit() {
        return firstAdUnit;
    }

    @Override
    public String getSecondAdUnit() {
        return secondAdUnit;
    }

    @Override
    public int getSwitchBarrier() {
        return switchBarrier;
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public boolean isPrecacheEnabled() {
        return precacheEnabled;
    }

    @Override
    public long getPrecacheTimeShow() {
        return precacheTimeShow;
    }

    @Override
    public long getPrecacheTimeLoad() {
        return precacheTimeLoad;
    }

    @Override
    public String toString() {
        // Lists every field, including retryTimeout, so a logged config shows the full effective
        // values.
        return "BannerConfigImpl{" +
                "enabled=" + enabled +
                ", firstAdUnit='" + firstAdUnit + '\'' +
                ", secondAdUnit='" + secondAdUnit + '\'' +
                ", switchBarrier=" + switchBarrier +
                ", placement='" + placement + '\'' +
                ", expirationTime=" + expirationTime +
                ", precacheEnabled=" + precacheEnabled +
                ", precacheTimeShow=" + precacheTimeShow +
                ", precacheTimeLoad=" + precacheTimeLoad +
                ", retryTimeout=" + retryTimeout +
                ", retryBackoff=" + retryBackoff +
                '}';
    }

    /**
     * The builder makes no copy: each setter changes the single config it created. Calling a
     * setter after build therefore also changes the object already returned, and a second build
     * returns that same object.
     */
    static class Builder {
        private BannerConfigImpl config;

        Builder() {
            config = new BannerConfigImpl();
        }

        Builder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        Builder setPlacement(String placement) {
            config.placement = placement;
            return this;
        }

        Builder setFirstAdUnit(String firstAdUnit) {
            config.firstAdUnit = firstAdUnit;
            return this;
        }

        Builder setSecondAdUnit(String secondAdUnit) {
            config.secondAdUnit = secondAdUnit;
            return this;
        }

        Builder setSwitchBarrier(int switchBarrier) {
            config.switchBarrier = switchBarrier;
            return this;
        }

        Builder setExpirationTime(long expirationTime) {
            config.expirationTime = expirationTime;
            return this;
        }

        Builder setPrecacheEnabled(boolean precacheEnabled) {
            config.precacheEnabled = precacheEnabled;
            return this;
        }

        Builder setPrecacheTimeShow(long precacheTimeShow) {
            config.precacheTimeShow = precacheTimeShow;
            return this;
        }

        Builder setPrecacheTimeLoad(long precacheTimeLoad) {
            config.precacheTimeLoad = precacheTimeLoad;
            return this;
        }

        Builder setRetryBackoff(boolean retryBackoff) {
            config.retryBackoff = retryBackoff;
            return this;
        }

        /**
         * No validation happens here, so null ad units and zero or negative times pass through as
         * set.
         */
        public BannerConfigImpl build() {
            return config;
        }
    }
}
