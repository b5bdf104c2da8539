/*
 * Value object for the Amazon settings, created only through the nested Builder, which fills one
 * instance and hands it back from build. isEnabled combines the flag with a non-empty app key.
 * equals and hashCode both cover all four fields and treat null values safely, so equal configs
 * always hash alike.
 */
package com.lorrafen.ads.hb.amazon.config;

import android.text.TextUtils;

class AmazonConfigImpl implements AmazonConfig {

    private boolean enabled = false;
    private String appKey;
    private String bannerSlotUuid;
    private String interstitialSlotUuid;

    private AmazonConfigImpl() {
    }

    @Override
    public boolean isEnabled() {
        // TextUtils.isEmpty treats null and "" the same, so enabled=true with appKey "" still
        // reports false. The raw flag stays visible only through toString and equals.
        return enabled && !TextUtils.isEmpty(appKey);
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getBannerSlotUuid() {
        return bannerSlotUuid;
    }

    @Override
    public String getInterstitialSlotUuid() {
        return interstitialSlotUuid;
    }

    @Override
    public String toString() {
        return "AmazonConfigImpl{" +
                "enabled=" + enabled +
                ", appKey='" + appKey + '\'' +
                ", bannerSlotUuid='" + bannerSlotUuid + '\'' +
                ", interstitialSlotUuid='" + interstitialSlotUuid + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AmazonConfigImpl that = (AmazonConfigImpl) o;

        if (enabled != that.enabled) return false;
        // Null-safe comparison: two nulls are equal, while null against a non-null value is
        // unequal.
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (bannerSlotUuid != null ? !bannerSlotUuid.equals(that.bannerSlotUuid) : that.bannerSlotUuid != null)
            return false;
        return interstitialSlotUuid != null ? interstitialSlotUuid.equals(that.interstitialSlotUuid) : that.interstitialSlotUuid == null;
    }

    @Override
    public int hashCode() {
        // The flag seeds the hash as 1 or 0, and each string field is then folded in with the
        // usual 31 multiplier, a null string counting as 0.
        int result = (enabled ? 1 : 0);
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (bannerSlotUuid != null ? bannerSlotUuid.hashCode() : 0);
        result = 31 * result + (interstitialSlotUuid != null ? interstitialSlotUuid.hashCode() : 0);
        return result;
    }

    /**
     * build returns the same instance the setters write into, without copying. A setter called
     * after build therefore still changes the config already returned.
     */
    static class Builder {
        /**
         * Created once per builder, so every setter call mutates this single object.
         */
        private AmazonConfigImpl config = new AmazonConfigImpl();

        Builder() {
        }

        Builder setEnabled(final boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        Builder setAppKey(final String appKey) {
            config.appKey = appKey;
            return this;
        }

        Builder setBannerSlotUuid(final String bannerSlotUuid) {
            config.bannerSlotUuid = bannerSlotUuid;
            return this;
        }

        Builder setInterstitialSlotUuid(final String interstitialSlotUuid) {
            config.interstitialSlotUuid = interstitialSlotUuid;
            return this;
        }

        public AmazonConfigImpl build() {
            return config;
        }
    }
}
