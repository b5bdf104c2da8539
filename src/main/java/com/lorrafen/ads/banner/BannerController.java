package com.lorrafen.ads.banner;

import android.widget.FrameLayout;

public interface BannerController {

    /**
     * Call this method to show banner at the given position in provided parent
     */
    void show(BannerPosition position, FrameLayout parent);

    void enableBanners();

    void disableBanners();

    void hide();
}
