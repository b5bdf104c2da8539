/*
 * Exposes the JavaScript engine's module, request and timer calls to script, delegating each one
 * to the JsEngine given at construction. It also rewrites video URLs through a shared video cache
 * proxy. With a null engine, require and getResponse return an empty string and the other engine
 * calls do nothing.
 */
package com.bravotra.android.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.Logger;
import com.bravotra.android.core.javascriptengine.JsEngine;
import com.bravotra.android.core.javascriptengine.cache.VideoCacheProxy;

/**
 * Bridge implementation for JS engine.
 */
public class EngineBridge {
    private JsEngine engine = null;
    private VideoCacheProxy videoCache;

    public EngineBridge(Context context, JsEngine engine) {
        super();
        this.engine = engine;
        // The cache proxy is fetched once here and reused by every cacheVideoURL call.
        videoCache = VideoCacheProxy.getInstance(context);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String require(String name) {
        if (engine != null) {
            return engine.require(name);
        }

        return "";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getResponse(String id) {
        if (engine != null) {
            return engine.getResponse(id);
        }

        return "";
    }

    /**
     * Passes id, name, method and data to the engine as given; request and requestJSON differ only
     * in which engine method they call.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void request(String id, String name, String method, String data) {
        if (engine != null) {
            engine.request(id, name, method, data);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void requestJSON(String id, String name, String method, String data) {
        if (engine != null) {
            engine.requestJSON(id, name, method, data);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void log(String msg) {
        Logger.logDebug("BravotraSDK",  msg);
    }

    /**
     * Schedule command to be executed when time expires.
     *
     * @param cmd command expression
     * @param timeout defines delay value
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void MFTimeout(String cmd, int timeout) {
        // The command string and delay go to the engine untouched; this bridge does no scheduling
        // of its own.
        if (engine != null) {
            engine.setTimeout(cmd, timeout);
        }
    }

    /**
     * Passes false as the proxy flag; without a cache proxy the original URL is returned
     * unchanged.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String cacheVideoURL(String url) {
        if (videoCache != null) {
            return videoCache.getProxyUrl(url, false);
        }

        return url;
    }
}
