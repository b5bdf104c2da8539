/*
 * Funnels both the string-based and the request-based WebViewClient callbacks into two abstract
 * hooks, so subclasses handle a URL and an error code in one place each. The request-based error
 * callback reports only main-frame failures, while the string-based one forwards every code it
 * receives.
 */
package com.lorrafen.consent.browser;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

abstract class BrowserWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself; false lets the load go
        // ahead.
        return handleUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            onReceivedErrorCode(error.getErrorCode());
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onReceivedErrorCode(errorCode);
    }

    protected abstract void onReceivedErrorCode(int errorCode);

    protected abstract boolean handleUrl(String url);
}
