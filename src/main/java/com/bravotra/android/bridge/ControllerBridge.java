/*
 * Receives calls from the JavaScript controller and routes each one to a banner, interstitial or
 * overlay. The ad is found from the identifier passed as who, using static JsEngine lookups that
 * try the ad kinds in a fixed order and stop at the first match. It also serves publication JSON
 * and refresh rates from ConfigManager, and evaluates JavaScript back into the engine on the
 * handler's thread. Identifiers that match no ad are ignored without any error.
 */
package com.bravotra.android.bridge;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialAd;
import com.bravotra.android.Ads.OverlayAd;
import com.bravotra.android.core.ConfigManager;
import com.bravotra.android.core.Logger;
import com.bravotra.android.core.javascriptengine.JsEngine;

import org.json.JSONObject;

/**
 * Bridge implementation for MF Controller Ad JS adapter. Implements
 * SaveRenderArgs(), readPublication() and other callbacks.
 */
public class ControllerBridge {
    /**
     * Used for ConfigManager lookups; when it is null, readPublication returns an empty object.
     */
    Context context;
    JsEngine engine;
    /**
     * Controller calls into the engine are evaluated on this handler's looper thread.
     */
    Handler handler;

    public ControllerBridge(Context context, JsEngine engine, Handler handler) {
        this.context = context;
        this.engine = engine;
        this.handler = handler;
    }

    /**
     * Forwards the keyed argument string unchanged to the static JsEngine store.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void SaveRenderArgs(String key, String args) {
        JsEngine.saveRenderArgs(key, args);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String readPublication(String hash) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls readPublication(" + hash + ") ###");

        // Falls back to an empty JSON object when there is no context or no publication for the
        // hash, so the caller always receives "{}" instead of null.
        JSONObject data = null;
        if (context != null) {
            data = ConfigManager.getInstance(context).getPublication(hash);
        }

        if (data == null) {
            Logger.logError("BravotraSDK",  "dbg: ### No publication for hash code ###");

            data = new JSONObject();
        }

        return data.toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setHTML(String who, String html, String base, String mime) {

        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls setHTML(" + who + ") ###");

        // Banners are checked before interstitials, so an identifier that finds a banner never
        // reaches the interstitial lookup.
        BannerInner bI = JsEngine.findBanner(who);
        if (bI != null) {
            bI.setHtml(who, html, base, mime);
            return;
        }

        InterstitialAd iA = JsEngine.findInterstitial(who);
        if (iA != null) {
            iA.setHtml(who, html, base, mime);
            return;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callFunc(String who, String name, String arg) {
        callFunc(who, name, arg, null);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callFunc(String who, final String name, final String arg, final String arg2) {

        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls callFunc(" + who + ", " + name + ") ###");

        // A call addressed to the controller itself, matched ignoring case, is evaluated as
        // JavaScript. arg is spliced in verbatim, so it must already be a valid expression, and
        // arg2 is not used. For example, name onReady with arg 'x' builds onReady('x'), and a null
        // arg builds onReady(null).
        if (who.equalsIgnoreCase("MFXController")) {
            // Below KitKat the controller call is dropped without being evaluated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final String call = String.format("%s(%s)", name, arg);
                Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls " + call + " ###");

                // JavaScript interface methods run on a thread other than the UI thread. The
                // evaluation is therefore posted to the handler, unless this code already runs on
                // the handler's looper thread.
                if (Thread.currentThread() == handler.getLooper().getThread()) {
                    engine.evaluate(call, (ValueCallback) null);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            engine.evaluate(call, (ValueCallback) null);
                        }
                    });
                }
            }
            return;
        }

        // Other identifiers go to a banner first and then an overlay, with both arguments passed
        // through.
        BannerInner bI = JsEngine.findBanner(who);
        if (bI != null) {
            bI.callFunc(name, arg, arg2);
            return;
        }

        OverlayAd oA = JsEngine.findOverlay(who);
        if (oA != null) {
            oA.callFunc(name, arg, arg2);
            return;
        }

    }

    /**
     * Picks the banner's refresh rate by priority. The configured setting is used first, replaced
     * by the banner's app rate unless that is -1, then replaced by the inventory rate unless that
     * is -1. A zero result or a zero app rate leaves the banner's rate untouched. For example,
     * setting 30, app -1 and inventory 60 sets 60, while app 0 with inventory 45 sets nothing.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void SetRefreshTimeout(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls SetRefreshTimeout(" + who + ") ###");

        BannerInner bI = JsEngine.findBanner(who);
        if (bI != null) {

            int refresh_rate = ConfigManager.getInstance(context).getRefreshRateSetting(context);
            int app_refresh_rate = bI.getAppRefreshRate();
            int inv_refresh_rate = ConfigManager.getInstance(context).getRefreshRate(bI.getInvh());

            // changing according to descending priority
            if (app_refresh_rate != -1) {
                refresh_rate = app_refresh_rate;
            }

            if (inv_refresh_rate != -1) {
                refresh_rate = inv_refresh_rate;
            }

            // no refresh when the resulting rate or the app rate is zero
            if (refresh_rate != 0 && app_refresh_rate != 0) {
                bI.setRefreshRate(refresh_rate);
            }
        }
    }

    /**
     * Banners and overlays are closed before they are removed from JsEngine; an interstitial is
     * only passed to JsEngine.removeInterstitial.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void CloseAd(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls CloseAd(" + who + ") ###");

        BannerInner bI = JsEngine.findBanner(who);
        if (bI != null) {
            bI.close();
            JsEngine.removeBanner(bI);
            return;
        }

        OverlayAd oA = JsEngine.findOverlay(who);
        if (oA != null) {
            oA.close();
            JsEngine.removeOverlay(oA);
            return;
        }

        InterstitialAd iA = JsEngine.findInterstitial(who);
        if (iA != null) {
            JsEngine.removeInterstitial(iA);
            return;
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void KillWV(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls KillWV(" + who + ") ###");

        BannerInner bI = JsEngine.findBanner(who);
        if (bI != null) {
            return;
        }

        OverlayAd oA = JsEngine.findOverlay(who);
        if (oA != null) {
        }
    }

}
