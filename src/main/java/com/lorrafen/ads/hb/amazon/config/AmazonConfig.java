/*
 * Read-only Amazon settings. createDefault builds an instance with no fields set, so isEnabled is
 * false and the three string getters return null.
 */
package com.lorrafen.ads.hb.amazon.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Example json:
 * {
 * "enabled": 1,
 * "appkey": "<APP_KEY>",
 * "banner_slot_uuid": "<BANNER_SLOT_UUID>",
 * "interstitial_slot_uuid": "<INTERSTITIAL_SLOT_UUID>"
 * }
 */
public interface AmazonConfig {

    @NonNull
    static AmazonConfig createDefault() {
        return new AmazonConfigImpl.Builder().build();
    }

    boolean isEnabled();

    @Nullable
    String getAppKey();

    @Nullable
    String getBannerSlotUuid();

    @Nullable
    String getInterstitialSlotUuid();
}
