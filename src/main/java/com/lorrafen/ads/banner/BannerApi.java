package com.lorrafen.ads.banner;

import com.lorrafen.ads.AdsListener;
import com.lorrafen.ads.banner.config.BannerConfig;

/**
 * Banner API.
 */

public interface BannerApi extends AdsListener, BannerController {

    /**
     * Configures internal SDK state.
     *
     * @param config        Configuration for SDK.
     * @param showAfterLoad Auto show flag.
     */
    void configure(BannerConfig config, boolean showAfterLoad);
}
