package com.bravotra.android.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;
import com.bravotra.android.core.Logger;
import com.bravotra.android.core.javascriptengine.JsEngine;

public class AdControllerBridge {

    Context context;
    String adUnitId;
    String adType;

    public AdControllerBridge(Context context, String adUnitId, String adType) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adType = adType;
    }

    @JavascriptInterface
    public void callFunc(String target, String method) {
        callFunc(target, method, null);
    }

    @JavascriptInterface
    public void callFunc(String target, String method, String data) {
        if (method.startsWith("Banner")) {
            method = adType + method.substring("Banner".length());
        }

        Logger.logVerbose("BravotraSDK", "dbg: ### TAG calls callFunc(" + target + ", " + method + ", " + data + ") ###");

        if (target.equalsIgnoreCase("MFXController")) {
            if (data != null && !data.equalsIgnoreCase("null") && !data.equalsIgnoreCase("undefined")) {
                JsEngine.callFunction(context, adUnitId, method, data);
            } else {
                JsEngine.callFunction(context, adUnitId, method);
            }
        }
    }
}
