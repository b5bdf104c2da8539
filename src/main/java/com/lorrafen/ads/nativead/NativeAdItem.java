/*
 * Holds a native ad with the placement and style it is shown with. Only placement, style and
 * listener have getters. Two items are equal when placement and style match, whatever ad each
 * holds.
 */
package com.lorrafen.ads.nativead;

import com.mopub.nativeads.NativeAd;

/**
 * Native Ad Item to display
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class NativeAdItem {

    private NativeAd nativeAd;
    private String placement;
    private NativeAdStyle style;

    private final boolean dismissed = false;
    private NativeAdViewBinder listener;

    NativeAdItem(NativeAd nativeAd, String placement, NativeAdStyle style) {
        this.nativeAd = nativeAd;
        this.placement = placement;
        this.style = style;
    }

    public String getPlacement() {
        return placement;
    }

    public NativeAdStyle getStyle() {
        return style;
    }

    public NativeAdViewBinder getListener() {
        return listener;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NativeAdItem that = (NativeAdItem) o;

        // ObjectsCompat handles a null placement on either side; style is an enum, so identity
        // comparison is enough.
        return androidx.core.util.ObjectsCompat.equals(placement, that.placement) && style == that.style;
    }

    @Override
    public int hashCode() {
        return androidx.core.util.ObjectsCompat.hash(placement, style, listener);
    }
}
