/*
 * An OkHttp interceptor that rewrites each request with a User-Agent header before passing it down
 * the chain.
 */
package com.lorrafen.web;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives every request of the SDK's client the device's web User-Agent, read once on the first
 * request.
 */
public class HeaderInterceptor implements Interceptor {

    private final Context context;
    private volatile String userAgent;

    public HeaderInterceptor(Context context) {
        // Keeps the application context, so the interceptor holds no Activity for as long as its
        // client lives.
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (userAgent == null) {
            // Blocks the calling network thread until the value arrives.
            userAgent = NetworkClient.getUserAgent(context).blockingGet();
        }
        final Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
