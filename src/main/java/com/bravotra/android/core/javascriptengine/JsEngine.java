/*
 * STAND-IN. The SDK's JavaScript engine runs the downloaded controller script (controller.html,
 * fetched by ConfigManager and kept in MFX_Storage) that picks and renders the ads and answers the
 * ad tags' calls. That script, the ad server's, isn't in the tree, so this plain stand-in does the
 * controller's part in Java: it keeps the ads by id, loads an ad by handing the stored ad tag page
 * (tag.html) to the ad through ControllerBridge.setHTML, and turns the tags' calls and events into
 * the EventBridge calls the controller would make. It runs no JavaScript: evaluate() and
 * callCallback() have nothing to run the script in.
 */
package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialAd;
import com.bravotra.android.Ads.NativeAd;
import com.bravotra.android.Ads.OverlayAd;
import com.bravotra.android.bridge.ControllerBridge;
import com.bravotra.android.bridge.EventBridge;
import com.bravotra.android.core.BrowserActivity;
import com.bravotra.android.core.ConfigManager;
import com.bravotra.android.core.Logger;
import com.bravotra.android.core.PreferenceStore;
import com.bravotra.android.core.VolleyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class JsEngine {
    /** Guards the SDK's shared state (stores, config states). */
    private static final ReentrantLock stateLock = new ReentrantLock();
    /** Guards the analytics database. */
    private static final ReentrantLock dbLock = new ReentrantLock();

    private static JsEngine instance;

    private static final Map<String, BannerInner> banners = new ConcurrentHashMap<>();
    private static final Map<String, InterstitialAd> interstitials = new ConcurrentHashMap<>();
    private static final Map<String, OverlayAd> overlays = new ConcurrentHashMap<>();
    private static final Map<String, NativeAd> natives = new ConcurrentHashMap<>();
    private static final Map<String, String> renderArgs = new ConcurrentHashMap<>();

    private final Map<String, String> responses = new HashMap<>();
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ControllerBridge controllerBridge;
    private EventBridge eventBridge;

    public static void lock() {
        stateLock.lock();
    }

    public static void unlock() {
        stateLock.unlock();
    }

    public static void begin() {
        dbLock.lock();
    }

    public static void end() {
        dbLock.unlock();
    }

    public static synchronized JsEngine getInstance() {
        if (instance == null) {
            instance = new JsEngine();
        }
        return instance;
    }

    private synchronized void attach(Context c) {
        if (context == null) {
            context = c.getApplicationContext();
            controllerBridge = new ControllerBridge(context, this, handler);
            eventBridge = new EventBridge(context, handler);
        }
    }

    // ---- the ads, by id ----

    public static void addBanner(String who, BannerInner banner) {
        banners.put(who, banner);
    }

    public static void addInterstitial(String who, InterstitialAd interstitial) {
        interstitials.put(who, interstitial);
    }

    public static BannerInner findBanner(String who) {
        return who == null ? null : banners.get(who);
    }

    public static InterstitialAd findInterstitial(String who) {
        return who == null ? null : interstitials.get(who);
    }

    public static OverlayAd findOverlay(String who) {
        return who == null ? null : overlays.get(who);
    }

    public static NativeAd findNative(String who) {
        return who == null ? null : natives.get(who);
    }

    public static void removeBanner(BannerInner banner) {
        banners.values().remove(banner);
    }

    public static void removeOverlay(OverlayAd overlay) {
        overlays.values().remove(overlay);
    }

    public static void removeInterstitial(InterstitialAd interstitial) {
        interstitials.values().remove(interstitial);
    }

    /** Render arguments the controller keeps per key for a later render. */
    public static void saveRenderArgs(String key, String args) {
        renderArgs.put(key, args == null ? "" : args);
    }

    // ---- calls into the controller ----

    public static void callFunction(Context context, String who, String method) {
        callFunction(context, who, method, null);
    }

    /**
     * A controller function called for the ad "who" ("BannerLoad", "InterstitialShown", ...), run
     * on the main thread.
     */
    public static void callFunction(Context context, final String who, final String method, final String data) {
        final JsEngine engine = getInstance();
        engine.attach(context);
        engine.handler.post(new Runnable() {
            @Override
            public void run() {
                engine.run(who, method, data);
            }
        });
    }

    /** An ad event such as "BannerListener.Clicked" with one named value (the url). */
    public static void sendEvent(Context context, String adUnitId, String event, String key, String value) {
        String type = event.substring(0, event.indexOf("Listener."));
        callFunction(context, adUnitId, type + event.substring(event.indexOf('.') + 1), value);
    }

    private void run(String who, String method, String data) {
        boolean banner = method.startsWith("Banner");
        if (!banner && !method.startsWith("Interstitial")) {
            Logger.logVerbose("BravotraSDK", "dbg: ### stand-in engine: " + method + " not handled ###");
            return;
        }
        String action = method.substring(banner ? "Banner".length() : "Interstitial".length());
        switch (action) {
            case "Load":
                load(who, banner, data);
                break;
            case "Shown":
                if (banner) eventBridge.bannerShown(who); else eventBridge.interstitialShown(who);
                break;
            case "Finished":
                if (banner) eventBridge.bannerFinished(who); else eventBridge.interstitialFinished(who);
                break;
            case "Clicked":
                BannerInner b = findBanner(who);
                InterstitialAd i = findInterstitial(who);
                String invh = b != null ? b.getInvh() : (i != null ? i.getInvh() : null);
                BrowserActivity.openUrl(context, data, invh);
                if (banner) eventBridge.bannerClicked(who, data); else eventBridge.interstitialClicked(who, data);
                break;
            case "Failed":
                if (banner) eventBridge.bannerFailed(who, data); else eventBridge.interstitialFailed(who, data);
                break;
            case "Close":
            case "Closed":
                if (banner) eventBridge.bannerClosed(who); else eventBridge.interstitialClosed(who);
                controllerBridge.CloseAd(who);
                break;
            default:
                Logger.logVerbose("BravotraSDK", "dbg: ### stand-in engine: " + method + " not handled ###");
        }
    }

    /**
     * Loads the ad of the publication (inventory hash) invh: after the SDK's config, publications
     * and scripts are there, the ad tag page goes to the ad and the loaded event follows; without a
     * publication or an ad tag page, the failed event.
     */
    private void load(final String who, final boolean banner, final String invh) {
        ConfigManager.getInstance(context).ensureConfigsLoaded(context, new ConfigManager.Callback() {
            @Override
            public void onResult(String err, String result) {
                JSONObject pub = invh == null ? null : ConfigManager.getInstance(context).getPublication(invh);
                String tag = PreferenceStore.getInstance(context).getString("tag.html", "");
                if (err != null || pub == null || tag.length() == 0) {
                    String msg = err != null ? err : (pub == null ? "no publication" : "no ad tag");
                    if (banner) eventBridge.bannerFailed(who, msg); else eventBridge.interstitialFailed(who, msg);
                    return;
                }
                String base = PreferenceStore.getInstance(context).getString("ssp_url", "");
                controllerBridge.setHTML(who, tag, base, "text/html");
                if (banner) {
                    eventBridge.bannerLoaded(who);
                    controllerBridge.SetRefreshTimeout(who);
                } else {
                    eventBridge.interstitialLoaded(who, pub.toString());
                }
            }
        });
    }

    /** The stand-in runs no script; the callback gets no value. */
    public void evaluate(String script, ValueCallback<String> callback) {
        Logger.logVerbose("BravotraSDK", "dbg: ### stand-in engine does not run: " + script + " ###");
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    /** The stand-in has no script to call back into. */
    public void callCallback(String callback, Object err, String result) {
        Logger.logVerbose("BravotraSDK", "dbg: ### stand-in engine: callback " + callback + "(" + err + ", " + result + ") ###");
    }

    // ---- the engine bridge's calls (from the controller script) ----

    /** A stored script by name (controller.html, tag.html, player.html), "" if none. */
    public String require(String name) {
        if (context == null) {
            return "";
        }
        return PreferenceStore.getInstance(context).getString(name, "");
    }

    /** The answer of request(id, ...) once it came, "" before; handed out once. */
    public String getResponse(String id) {
        synchronized (responses) {
            String r = responses.remove(id);
            return r == null ? "" : r;
        }
    }

    /** An HTTP request (method GET or POST, data as body) to url, its answer kept under id. */
    public void request(String id, String url, String method, String data) {
        send(id, url, method, data, false);
    }

    /** As request, the body sent as JSON. */
    public void requestJSON(String id, String url, String method, String data) {
        send(id, url, method, data, true);
    }

    private void send(final String id, String url, String method, final String data, final boolean json) {
        if (context == null) {
            return;
        }
        int m = "POST".equalsIgnoreCase(method) ? Request.Method.POST : Request.Method.GET;
        StringRequest req = new StringRequest(m, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                synchronized (responses) {
                    responses.put(id, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                synchronized (responses) {
                    responses.put(id, "");
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                return data == null ? null : data.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return json ? "application/json; charset=utf-8" : super.getBodyContentType();
            }
        };
        VolleyManager.getInstance(context).addRequest(context, req);
    }

    /** Runs the command after ms milliseconds. */
    public void setTimeout(final String cmd, int ms) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                evaluate(cmd, null);
            }
        }, ms);
    }
}
