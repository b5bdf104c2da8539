/*
 * Stand-in for MoPub's static native renderer (com.mopub.nativeads.MoPubStaticNativeAdRenderer of
 * com.mopub:mopub-sdk), which no registry here serves. It renders the stand-in ad server's
 * native ads.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return RendererViews.inflate(context, parent, viewBinder.layoutId);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        RendererViews.setText(view, viewBinder.titleId, ad.title);
        RendererViews.setText(view, viewBinder.textId, ad.text);
        RendererViews.setText(view, viewBinder.callToActionId, ad.callToAction);
    }
}
