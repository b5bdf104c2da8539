package com.lorrafen.ads.banner;

import android.view.Gravity;

/**
 * Banner position Top or bottom.
 */
public enum BannerPosition {
    /**
     * Banner would be located on top of window.
     */
    TOP("top", Gravity.TOP | Gravity.CENTER_HORIZONTAL),

    /**
     * Banner would be located on bottom of window.
     */
    BOTTOM("bottom", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    /**
     * Used as the switcher's layout gravity; both positions center horizontally.
     */
    private final int gravity;
    /**
     * Lowercase label kept apart from the constant's name(), so renaming a constant does not
     * change it.
     */
    private final String name;

    BannerPosition(String name, int gravity) {
        this.gravity = gravity;
        this.name = name;
    }

    public int getGravity() {
        return gravity;
    }


    public String getName() {
        return name;
    }
}
