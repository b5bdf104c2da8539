/*
 * Immutable-looking native ad config, filled in through its nested builder. It holds the enabled
 * flag and ad unit, and returns fixed retry settings. Parsed JSON reaches it through
 * NativeConfigDeserializerV1.
 */
package com.lorrafen.ads.nativead.config;

class NativeConfigImpl implements NativeAdConfig {

    private boolean enabled;
    private String adUnit;

    /**
     * The defaults are enabled true and ad unit null, so a JSON object with neither key yields an
     * enabled config with no ad unit.
     */
    private NativeConfigImpl() {
        enabled = true;
    }

    @Override
    public boolean isRetryBackoff() {
        // Retry settings are constants: no backoff and a delay of 1000, whatever the parsed config
        // says.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getAdUnit() {
        return adUnit;
    }

    @Override
    public String toString() {
        return "NativeConfigImpl{" +
                "enabled=" + enabled +
                ", adUnit='" + adUnit + '\'' +
                '}';
    }

    static class NativeConfigBuilder {
        private NativeConfigImpl config;

        NativeConfigBuilder() {
            config = new NativeConfigImpl();
        }

        NativeConfigBuilder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        NativeConfigBuilder setAdUnit(String adUnit) {
            config.adUnit = adUnit;
            return this;
        }

        /**
         * Returns the builder's single instance, not a copy, so setters called later on the same
         * builder change the config already returned.
         */
        public NativeConfigImpl build() {
            return config;
        }
    }

    @Override
    public long getRetryDelay() {
        return 1000;
    }
}
