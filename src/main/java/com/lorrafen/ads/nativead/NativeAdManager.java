/*
 * Contract for a native ad manager: takes a NativeAdConfig, attaches to and detaches from an
 * Activity, loads ads and releases them.
 */
package com.lorrafen.ads.nativead;

import android.app.Activity;

import com.lorrafen.ads.nativead.config.NativeAdConfig;

public interface NativeAdManager {

    void configure(NativeAdConfig config);

    void attach(Activity activity);

    void load();

    void detach(Activity activity);

    void release();
}
