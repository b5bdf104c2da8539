/*
 * Sends a GET to the stored URL through OkHttp and delivers the response as a Single. Nothing is
 * sent until the Single is subscribed, and each subscription sends a new request.
 */
package com.lorrafen.web.request;

import androidx.annotation.NonNull;

import com.lorrafen.web.logging.WebLog;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest extends BaseRequest {

    public HttpRequest(OkHttpClient client, String url) {
        super(client, url);
    }

    public Single<Response> fetch() {
        // No scheduler is set here, so execute blocks whichever thread subscribes; callers choose
        // one with subscribeOn.
        return Single.create(this::sendRequest);
    }

    private void sendRequest(@NonNull SingleEmitter<Response> emitter) throws Exception {
        WebLog.config("Sending simple request %s", url);
        emitResponse(emitter, buildGet());
    }

    private void emitResponse(@NonNull SingleEmitter<Response> emitter, Request request) throws IOException {
        // Any HTTP status, including 4xx and 5xx, arrives as a success; only transport failures
        // throw IOException, which Single.create turns into onError. The subscriber receives the
        // Response and must close it to release the connection.
        emitter.onSuccess(client.newCall(request).execute());
    }
}
