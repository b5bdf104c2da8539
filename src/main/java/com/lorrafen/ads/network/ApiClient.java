/*
 * Holds what API calls need: the base URL that ApiUrls resolves for this context, the shared
 * OkHttp client from NetworkClient, a DeviceInfo serializer for this device, and a sandbox flag.
 */
package com.lorrafen.ads.network;

import android.content.Context;

import com.lorrafen.web.ApiUrls;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.DeviceInfoSerializer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public final class ApiClient {

    private final OkHttpClient client;
    private final DeviceInfoSerializer serializer;
    private final HttpUrl baseUrl;

    private boolean sandbox;



    public ApiClient(Context context, boolean sandbox) {
        // HttpUrl.parse returns null when the string is not a valid http or https URL, so baseUrl
        // can be null.
        baseUrl = HttpUrl.parse(ApiUrls.getApiUrl(context));

        this.sandbox = sandbox;
        this.client = NetworkClient.getInstance(context).getClient();
        this.serializer = new DeviceInfoSerializer(new DeviceInfo(context));
    }
}
