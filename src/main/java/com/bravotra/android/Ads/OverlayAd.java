package com.bravotra.android.Ads;

import com.bravotra.android.core.ad.BannerView;

/**
 * An ad shown over the app's content in a BannerView; the controller calls into its page and
 * closes it.
 */
public class OverlayAd {
    private BannerView view;

    public OverlayAd(BannerView view) {
        this.view = view;
    }

    public void callFunc(String name, String arg, String callback) {
        if (view != null) {
            view.callJsFunction(name, arg, callback);
        }
    }

    public void close() {
        if (view != null) {
            if (view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            view.destroyView();
            view = null;
        }
    }
}
