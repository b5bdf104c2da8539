package com.bravotra.android.core;

import android.content.Context;

import com.android.volley.c;
import com.android.volley.j;
import com.android.volley.toolbox.m;
import com.android.volley.toolbox.n;
import com.android.volley.toolbox.r;
import com.android.volley.toolbox.s;

/**
 * Used to make network requests.
 * Based on the Volley library.
 */
public class VolleyManager {
    /**
     * One queue serves the whole process, built from the first context passed to getInstance.
     * Later contexts reach only the individual requests.
     */
    private static VolleyManager instance;
    private j requestQueue;

    private VolleyManager(Context context) {
        requestQueue = s.a(context);
    }

    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public j getRequestQueue() {
        return requestQueue;
    }

    /**
     * Every request is passed the context and a new c(3000, 2, 2.0f) before being queued. All
     * three add methods do the same.
     */
    public void addRequest(Context context, r request) {
        request.a(context);
        request.a(new c(3000, 2, 2.0f));
        getRequestQueue().a(request);
    }

    public void addJsonRequest(Context context, m jsonRequest){
        jsonRequest.a(context);
        jsonRequest.a(new c(3000, 2, 2.0f));
        getRequestQueue().a(jsonRequest);
    }
    public void addImageRequest(Context context, n imageRequest) {
        imageRequest.a(context);
        imageRequest.a(new c(3000, 2, 2.0f));
        getRequestQueue().a(imageRequest);
    }

}
