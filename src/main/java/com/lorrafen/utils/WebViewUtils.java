package com.lorrafen.utils;

import android.view.ViewGroup;
import android.webkit.WebView;

public final class WebViewUtils {

    private WebViewUtils() {
    }

    /**
     * Stops the page, empties the view, detaches it from its parent and destroys it, so a closed
     * screen leaves no web page running.
     */
    public static void clear(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.clearHistory();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.removeAllViews();
        webView.destroy();
    }
}
