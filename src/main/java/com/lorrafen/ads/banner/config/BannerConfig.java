/*
 * Read-only banner settings on top of the general config. createDefault yields a disabled instance
 * whose other values are the builder defaults.
 */
package com.lorrafen.ads.banner.config;

import com.lorrafen.ads.config.GeneralConfig;

public interface BannerConfig extends GeneralConfig {

    String getPlacement();

    String getFirstAdUnit();

    String getSecondAdUnit();

    int getSwitchBarrier();

    long getExpirationTime();

    boolean isPrecacheEnabled();

    long getPrecacheTimeShow();

    long getPrecacheTimeLoad();

    static BannerConfig createDefault() {
        return new BannerConfigImpl.Builder().setEnabled(false).build();
    }

}
