package com.lorrafen.ads.banner;

import android.widget.FrameLayout;

public interface BannerController {

    /**
     * Call this method to show banner at the given position in provided parent
     */
    void show(BannerPosition position, FrameLayout parent);

    void enable3();

    void disable3();

    void hide();
}
