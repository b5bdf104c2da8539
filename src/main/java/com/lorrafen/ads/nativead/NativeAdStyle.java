/*
 * Layout variants a native ad can be shown in; each NativeAdItem carries one.
 */
package com.lorrafen.ads.nativead;

public enum NativeAdStyle {
    DEFAULT,
    SIMPLE,
    FULL,
    FULL_NO_TEXT
}
