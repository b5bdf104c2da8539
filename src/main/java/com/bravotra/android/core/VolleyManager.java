/*
 * Keeps one Volley RequestQueue for the process, built from the Context passed to the first
 * getInstance call. Requests are queued on it after each is tagged with the caller's Context and
 * given its retry policy.
 */
package com.bravotra.android.core;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

/**
 * Used to make network requests.
 * Based on the Volley library.
 */
public class VolleyManager {
    private static VolleyManager instance;
    private RequestQueue requestQueue;

    private VolleyManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Every request is passed the context and a new DefaultRetryPolicy(3000, 2, 2.0f) before being queued. All
     * three add methods do the same.
     */
    public void addRequest(Context context, Request<?> request) {
        // Tagging by Context lets all of a caller's requests be cancelled together with
        // RequestQueue.cancelAll(context).
        request.setTag(context);
        // A 3000 ms initial timeout, 2 retries and a backoff of 2.0 grow the timeout to 9000 ms
        // and then 27000 ms, so a request makes at most three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0f));
        getRequestQueue().add(request);
    }

    public void addJsonRequest(Context context, JsonRequest<?> jsonRequest){
        jsonRequest.setTag(context);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0f));
        getRequestQueue().add(jsonRequest);
    }
    public void addImageRequest(Context context, ImageRequest imageRequest) {
        imageRequest.setTag(context);
        imageRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0f));
        getRequestQueue().add(imageRequest);
    }

}
