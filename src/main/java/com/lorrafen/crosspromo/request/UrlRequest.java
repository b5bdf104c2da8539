/*
 * Fetches a URL over HTTP on the io scheduler after a connection check, using a client that
 * follows redirects and adds context headers. Failures are logged, and the chain, connection check
 * included, is retried through RetryWithDelay with the inherited retryDelays.
 */
package com.lorrafen.crosspromo.request;

import android.content.Context;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.rx.RetryWithDelay;
import com.lorrafen.web.BaseRequest;
import com.lorrafen.web.HeaderInterceptor;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.request.HttpRequest;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class UrlRequest extends BaseRequest {

    private final OkHttpClient client;

    public UrlRequest(Context context, NetworkClient client) {
        super(context, client);

        final HeaderInterceptor contextInterceptor = new HeaderInterceptor(context);
        // Builds on the checker's client through newBuilder, so it keeps that client's settings
        // and adds redirect following and the header interceptor.
        this.client = networkChecker.getClient().newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(contextInterceptor).build();
    }

    public Single<Response> fetch(final String url) {
        // echo passes the url on whatever the value of the connection flag.
        return checkConnection().map(isNetworkConnected -> echo(url, isNetworkConnected))
                .subscribeOn(Schedulers.io())
                .flatMap(this::createRequest)
                .doOnError(UrlRequest::logError)
                .retryWhen(new RetryWithDelay(retryDelays) {
                    @Override
                    public void onRetry(int retryDelay) {
                        CrossPromoLogger.logConfig("CallbackRequest: Retry in %d(s)", retryDelay);
                    }
                });

    }

    private static void logError(Throwable throwable) throws Exception {
        CrossPromoLogger.logSevere("CallbackRequest: error");
    }

    private Single<Response> createRequest(String url) {
        return new HttpRequest(client, url).fetch();
    }

    private static String echo(String url, Boolean isNetworkConnected) throws Exception {
        return url;
    }

}
