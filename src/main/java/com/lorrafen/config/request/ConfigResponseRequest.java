/*
 * Posts one multipart form to the API URL and emits the reply as a ConfigResponse. fetchConfig
 * returns a Single whose subscription runs the whole call synchronously on the subscribing thread.
 * It logs the action, builds the form from device-info parts plus the caller's params, executes
 * the request and emits either the parsed response or an error.
 */
package com.lorrafen.config.request;

import android.content.Context;

import com.lorrafen.web.ApiUrls;
import com.lorrafen.web.logging.WebLog;
import com.lorrafen.web.request.BaseRequest;
import com.lorrafen.web.utils.DeviceInfoSerializer;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ConfigResponseRequest extends BaseRequest {

    private final DeviceInfoSerializer deviceInfoSerializer;

    ConfigResponseRequest(Context context,
                          OkHttpClient client,
                          DeviceInfoSerializer deviceInfoSerializer) {
        super(client, ApiUrls.getApiUrl(context));
        this.deviceInfoSerializer = deviceInfoSerializer;
    }

    public Single<ConfigResponse> fetchConfig(HashMap<String, String> bodyParams) {
        // Single.create delivers an exception thrown inside the lambda, such as an IOException
        // from execute, to the subscriber as an error.
        return Single.create(emitter -> emitRequest(bodyParams, emitter));
    }

    private void emitRequest(HashMap<String, String> bodyParams, SingleEmitter<ConfigResponse> emitter) throws Exception {
        WebLog.config("Sending request %s", bodyParams.get("action"));
        Request request = buildPost(buildBody(bodyParams));
        handleResponse(emitter, request);
    }

    private void handleResponse(SingleEmitter<ConfigResponse> emitter, Request request) throws IOException {
        Response response = client.newCall(request).execute();

        if (response.isSuccessful() && response.body() != null) {
            // Headers pp-rev and t-rev become the privacy-policy and terms revisions and may be
            // null; body().string() reads the whole body into memory.
            ConfigResponse configResponse = new ConfigResponse.Builder()
                    .setPrivacyPolicyVersion(response.header("pp-rev"))
                    .setTermsVersion(response.header("t-rev"))
                    .setConfig(response.body().string())
                    .build();
            emitter.onSuccess(configResponse);
        } else {
            // A non-2xx status or a missing body fails with the response's toString, which
            // includes the status code and URL.
            emitter.onError(new Throwable(response.toString()));
        }

        if (response.body() != null) {
            response.close();
        }
    }

    private RequestBody buildBody(HashMap<String, String> bodyParams) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Device-info parts go first, then each caller param; entries with a null value are left
        // out. Example: {action=config, x=null} adds only action.
        deviceInfoSerializer.addFormParts(bodyBuilder);

        if (bodyParams != null) {
            for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                if (entry.getValue() == null){
                    continue;
                }

                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        return bodyBuilder.build();
    }
}
