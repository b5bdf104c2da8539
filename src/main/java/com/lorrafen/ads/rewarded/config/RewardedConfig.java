package com.lorrafen.ads.rewarded.config;

import com.lorrafen.ads.config.GeneralConfig;

/**
 * Configuration of the rewarded ad feature.
 */
public interface RewardedConfig extends GeneralConfig {

    /**
     * @return first rewarded ad unit id.
     */
    String getFirstAdUnit();

    /**
     * @return second rewarded ad unit id.
     */
    String getSecondAdUnit();

    /**
     * Checks the existence of rewarded placement.
     *
     * @param placement Checked placement.
     * @return true if config has the same placement.
     */
    boolean hasPlacement(String placement);

    /**
     * Creates default version of the config.
     * The feature is disabled by default.
     *
     * @return Default config.
     */
    static RewardedConfig createDefault() {
        // Disabling is explicit because the builder starts from an enabled config. Both ad unit
        // ids stay null.
        return new RewardedConfigImpl
                .Builder()
                .setEnabled(false)
                .build();
    }

}
