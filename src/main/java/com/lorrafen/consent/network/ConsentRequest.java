/*
 * Sends a consent payload as a JSON POST to the URL chosen from the context and turns the reply
 * into a ConsentResponse. sendConsent wraps the blocking OkHttp call in a Single that runs on the
 * io scheduler once subscribed. postConsent adds device identity headers and forces network
 * access, then emits the parsed body, or an error for a non-2xx status or a missing body.
 */
package com.lorrafen.consent.network;

import android.content.Context;

import com.lorrafen.consent.model.ConsentRequestPayload;
import com.lorrafen.web.ApiUrls;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.request.BaseRequest;
import com.lorrafen.web.utils.DeviceInfo;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Consent request implementation filling data.
 */
public class ConsentRequest extends BaseRequest {

    public ConsentRequest(Context context, OkHttpClient client) {
        super(client, ApiUrls.getGdprUrl(context));
    }

    /**
     * Prepares request and sends it in background thread.
     *
     * @param data payload data
     * @return Single with response data
     */
    public Single<ConsentResponse> sendConsent(final ConsentRequestPayload data, final DeviceInfo deviceInfo) {
        // Nothing is sent until subscription, and each new subscription sends a fresh POST, so
        // retry operators resend it.
        return Single.create((SingleOnSubscribe<ConsentResponse>) emitter -> postConsent(deviceInfo, data, emitter))
            .subscribeOn(Schedulers.io());
    }

    private void postConsent(DeviceInfo deviceInfo, ConsentRequestPayload data, SingleEmitter<ConsentResponse> emitter) throws Exception {
        final Request request = new Request.Builder()
            .url(url)
            .addHeader("X-Easy-Auth-Installation-Id", deviceInfo.getInstanceId())
            .addHeader("X-Easy-Auth-Advertising-Id", deviceInfo.getGoogleAdId())
            .addHeader("X-Easy-Bundle", deviceInfo.getAppId())
            .addHeader("X-Easy-Platform", deviceInfo.getPlatform())
            .addHeader("Accept-Language", NetworkClient.getAcceptLanguage())
            .cacheControl(CacheControl.FORCE_NETWORK)
            .post(toRequestBody(data))
            .build();

        // execute() blocks, hence the io scheduler; an exception thrown here reaches subscribers
        // as an error through Single.create.
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            if (response.body() != null) {
                // Malformed JSON makes parse throw out of this method, and that also becomes an
                // error of the Single.
                emitter.onSuccess(ConsentResponse.parse(response.body().string()));
            }
            else {
                emitter.onError(new Throwable("Empty response body"));
            }
        }
        else {
            // The error message is the response's string form.
            emitter.onError(new Throwable(response.toString()));
        }

        if (response.body() != null) {
            response.close();
        }
    }

    private RequestBody toRequestBody(ConsentRequestPayload data) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
            new Gson().toJson(data));
    }

}
