/*
 * Callback for filling a native ad layout, given its root view.
 */
package com.lorrafen.ads.nativead;

import android.view.View;

public interface NativeAdViewBinder {
    void bind(View rootView);
}
