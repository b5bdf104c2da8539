/*
 * Stand-in for MoPub's Facebook Audience Network native renderer
 * (com.mopub.nativeads.FacebookAdRenderer of com.mopub.mediation:facebookaudiencenetwork), which
 * no registry here serves. The stand-in ad server serves no Facebook ads; the renderer still lays
 * an ad out as its binder says.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FacebookAdRenderer implements MoPubAdRenderer {

    private final FacebookViewBinder viewBinder;

    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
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

    public static class FacebookViewBinder {
        final int layoutId;
        final int mediaViewId;
        final int adIconViewId;
        final int titleId;
        final int textId;
        final int callToActionId;
        final int adChoicesRelativeLayoutId;

        private FacebookViewBinder(Builder builder) {
            this.layoutId = builder.layoutId;
            this.mediaViewId = builder.mediaViewId;
            this.adIconViewId = builder.adIconViewId;
            this.titleId = builder.titleId;
            this.textId = builder.textId;
            this.callToActionId = builder.callToActionId;
            this.adChoicesRelativeLayoutId = builder.adChoicesRelativeLayoutId;
        }

        public static class Builder {
            private final int layoutId;
            private int mediaViewId;
            private int adIconViewId;
            private int titleId;
            private int textId;
            private int callToActionId;
            private int adChoicesRelativeLayoutId;

            public Builder(int layoutId) {
                this.layoutId = layoutId;
            }

            public Builder mediaViewId(int id) {
                this.mediaViewId = id;
                return this;
            }

            public Builder adIconViewId(int id) {
                this.adIconViewId = id;
                return this;
            }

            public Builder titleId(int id) {
                this.titleId = id;
                return this;
            }

            public Builder textId(int id) {
                this.textId = id;
                return this;
            }

            public Builder callToActionId(int id) {
                this.callToActionId = id;
                return this;
            }

            public Builder adChoicesRelativeLayoutId(int id) {
                this.adChoicesRelativeLayoutId = id;
                return this;
            }

            public FacebookViewBinder build() {
                return new FacebookViewBinder(this);
            }
        }
    }
}
