/*
 * Exposes six JavaScript-callable methods that page script uses to report ad events; each forwards
 * to a method of the AdWebView given to the constructor and does nothing while that listener is
 * null.
 */
package com.bravotra.android.bridge;

import android.webkit.JavascriptInterface;
import com.bravotra.android.core.ad.AdWebView;

public class CallbackBridge {

    /**
     * Stays null if the constructor receives null, which every bridge method checks before calling
     * it.
     */
    AdWebView listener = null;

    public CallbackBridge(AdWebView listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onSuccess() {
        if (listener != null) {
            listener.startTracking();
        }
    }

    @JavascriptInterface
    public void onFail(String errorCode) {
        if (listener != null) {
            listener.onAdEvent(errorCode);
        }
    }

    @JavascriptInterface
    public void onComplete() {
        if (listener != null) {
            listener.onAdShown();
        }
    }

    @JavascriptInterface
    public void onFinished() {
        if (listener != null) {
            listener.onAdHidden();
        }
    }

    @JavascriptInterface
    public void onClick(String clickUrl) {
        if (listener != null) {
            listener.onAdError(clickUrl);
        }
    }

    @JavascriptInterface
    public void onClose() {
        if (listener != null) {
            listener.close();
        }
    }
}
