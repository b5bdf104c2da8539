/*
 * Stand-in for MoPub (com.mopub.nativeads.MoPubAdRenderer of com.mopub:mopub-sdk), which no
 * registry here serves.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface MoPubAdRenderer {
    View createAdView(Context context, ViewGroup parent);

    void renderAdView(View view, BaseNativeAd ad);
}
