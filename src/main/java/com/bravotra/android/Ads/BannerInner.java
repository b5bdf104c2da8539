package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.bravotra.android.core.Logger;
import com.bravotra.android.core.ad.AdWebView;
import com.bravotra.android.core.ad.BannerView;
import com.bravotra.android.core.javascriptengine.JsEngine;

import java.util.UUID;

/**
 * A banner ad space the app puts in its layout. load() asks the engine for the ad of the
 * publication (inventory hash); the ad page then shows in a BannerView inside this view and is
 * reloaded at the refresh rate.
 */
public class BannerInner extends RelativeLayout implements AdWebView.PageLoadListener {

    public interface BannerListener {
        void loadFailed(BannerInner banner, String error);

        void loaded(BannerInner banner);

        void shown(BannerInner banner);

        void clicked(BannerInner banner, String url);

        void finished(BannerInner banner);

        void closed(BannerInner banner);
    }

    private final String who = "banner_" + UUID.randomUUID();
    private final String invh;
    private final int adWidth;
    private final int adHeight;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener;
    private BannerView bannerView;
    private int appRefreshRate = -1;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    /** width and height in dp, for example 320 x 50. */
    public BannerInner(Context context, String invh, int width, int height) {
        super(context);
        this.invh = invh;
        this.adWidth = width;
        this.adHeight = height;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public BannerListener getListener() {
        return listener;
    }

    public String getInvh() {
        return invh;
    }

    /** The app's refresh rate in seconds: -1 leaves it to the config, 0 turns refreshing off. */
    public void setAppRefreshRate(int seconds) {
        appRefreshRate = seconds;
    }

    public int getAppRefreshRate() {
        return appRefreshRate;
    }

    public void load() {
        JsEngine.addBanner(who, this);
        JsEngine.callFunction(getContext(), who, "BannerLoad", invh);
    }

    /** The ad page for this banner: shown in a new BannerView in place of the last one. */
    public void setHtml(String who, String html, String base, String mime) {
        try {
            BannerView view = new BannerView(getContext(), "core", adWidth, adHeight, html, who, invh, this);
            removeAllViews();
            if (bannerView != null) {
                bannerView.destroyView();
            }
            bannerView = view;
            addView(view);
        } catch (Exception e) {
            Logger.logError("BravotraSDK", "banner view: " + e);
            JsEngine.callFunction(getContext(), who, "BannerFailed", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onPageLoaded(AdWebView view) {
        JsEngine.callFunction(getContext(), who, "BannerShown");
    }

    public void callFunc(String name, String arg, String callback) {
        if (bannerView != null) {
            bannerView.callJsFunction(name, arg, callback);
        }
    }

    /** Loads the next ad after the given number of seconds. */
    public void setRefreshRate(int seconds) {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, seconds * 1000L);
    }

    public void close() {
        handler.removeCallbacks(refreshTask);
        removeAllViews();
        if (bannerView != null) {
            bannerView.destroyView();
            bannerView = null;
        }
    }
}
