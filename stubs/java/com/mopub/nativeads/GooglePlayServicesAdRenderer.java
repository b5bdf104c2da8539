/*
 * Stand-in for MoPub's AdMob native renderer (com.mopub.nativeads.GooglePlayServicesAdRenderer of
 * com.mopub.mediation:admob), which no registry here serves. The stand-in ad server serves no
 * AdMob ads; the renderer still lays an ad out as its binder says.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {

    private final MediaViewBinder viewBinder;

    public GooglePlayServicesAdRenderer(MediaViewBinder viewBinder) {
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
