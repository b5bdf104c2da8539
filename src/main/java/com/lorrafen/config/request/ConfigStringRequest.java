/*
 * Posts one multipart form to the API URL and emits the raw response body as a String. It takes
 * the same steps as ConfigResponseRequest: device-info parts plus non-null params, and a blocking
 * execute on the subscribing thread. It reads no headers, so callers get only the text.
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

public class ConfigStringRequest extends BaseRequest {

    private final DeviceInfoSerializer deviceInfoSerializer;

    public ConfigStringRequest(Context context,
                               OkHttpClient client,
                               DeviceInfoSerializer deviceInfoSerializer) {
        super(client, ApiUrls.getApiUrl(context));
        this.deviceInfoSerializer = deviceInfoSerializer;
    }

    public Single<String> fetchString(HashMap<String, String> bodyParams) {
        // Nothing is sent until subscription, and each subscription sends a new request, which is
        // what lets RetryWithDelay repeat it.
        return Single.create(emitter -> emitRequest(bodyParams, emitter));
    }

    private void emitRequest(HashMap<String, String> bodyParams, SingleEmitter<String> emitter) throws Exception {
        WebLog.config("Sending request %s", bodyParams.get("action"));
        Request request = buildPost(buildBody(bodyParams));
        handleResponse(emitter, request);
    }

    private void handleResponse(SingleEmitter<String> emitter, Request request) throws IOException {
        // execute blocks the current thread; ConfigRequestSender subscribes on Schedulers.io() for
        // this reason.
        final Response response = client.newCall(request).execute();

        if (response.isSuccessful() && response.body() != null) {
            // An empty 2xx body still succeeds, with an empty string.
            emitter.onSuccess(response.body().string());
        } else {
            emitter.onError(new Throwable(response.toString()));
        }

        // Closing releases the connection on both the success and the error path.
        if (response.body() != null) {
            response.close();
        }
    }

    private RequestBody buildBody(HashMap<String, String> bodyParams) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        deviceInfoSerializer.addFormParts(bodyBuilder);

        if (bodyParams != null) {
            for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                // Null values are dropped rather than sent as fields.
                if (entry.getValue() == null){
                    continue;
                }

                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        return bodyBuilder.build();
    }
}
