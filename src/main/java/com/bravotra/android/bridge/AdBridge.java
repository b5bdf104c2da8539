package com.bravotra.android.bridge;

import android.webkit.JavascriptInterface;

import com.bravotra.android.core.Logger;
import com.bravotra.android.core.ad.AdWebView;

import org.json.JSONObject;

/**
 * Bridge implementation for ad JS adapter. Implements
 * log() function and allows to get the current ad as JSON.
 */
public class AdBridge {
    AdWebView ad;

    public AdBridge(AdWebView ad) {
        super();
        this.ad = ad;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String adJSONString() {
        if (ad != null) {
            JSONObject adjson = ad.getAd();
            return adjson.toString();
        }
        return "{}";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void log(String msg) {
        Logger.logDebug("BravotraSDK",  msg);
    }
}
