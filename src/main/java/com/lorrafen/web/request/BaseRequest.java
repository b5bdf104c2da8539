/*
 * Holds the OkHttp client and target URL for request subclasses and builds GET or POST requests
 * for that URL. Both builders use CacheControl.FORCE_NETWORK, so responses come from the server
 * rather than OkHttp's cache.
 */
package com.lorrafen.web.request;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class BaseRequest {

    protected final OkHttpClient client;
    protected final String url;

    protected BaseRequest(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    protected Request buildPost(RequestBody body) {
        return new Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .post(body)
            .build();
    }

    /**
     * Package-private, so only classes in this package, such as HttpRequest, can build GETs.
     */
    Request buildGet() {
        return new Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .get()
            .build();
    }
}
