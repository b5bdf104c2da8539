package com.lorrafen.crosspromo.request;

import android.content.Context;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.rx.RetryWithDelay;
import com.lorrafen.web.BaseRequest;
import com.lorrafen.web.ContextInterceptor;
import com.lorrafen.web.NetworkClient;
import com.lorrafen.web.request.HttpRequest;

import io.reactivex.c.g;
import io.reactivex.v;
import io.reactivex.z;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Fetches a URL through a client that follows both HTTP and HTTPS redirects, retrying on failure
 * with the inherited retry config.
 */
public class UrlRequest extends BaseRequest {

    private final OkHttpClient client;

    public UrlRequest(Context context, NetworkClient client) {
        super(context, client);

        final ContextInterceptor contextInterceptor = new ContextInterceptor(context);
        // Derived with newBuilder so the redirect and interceptor settings apply only to these
        // requests and the shared client is left unchanged.
        this.client = clientProvider.getClient().newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(contextInterceptor).build();
    }

    public v<Response> fetch(final String url) {
        return checkConnection().d(isNetworkConnected -> echo(url, isNetworkConnected))
                .b(io.reactivex.i.a_2.b())
                .a((g<String, z<Response>>) this::createRequest)
                .c(UrlRequest::logError)
                .e(new RetryWithDelay(retryConfig) {
                    @Override
                    public void onRetry(int retryDelay) {
                        // The delay is logged in seconds.
                        CrossPromoLogger.logConfig("CallbackRequest: Retry in %d(s)", retryDelay);
                    }
                });

    }

    private static void logError(Throwable throwable) throws Exception {
        CrossPromoLogger.logSevere("CallbackRequest: error");
    }

    private v<Response> createRequest(String url) {
        return new HttpRequest(client, url).execute();
    }

    /**
     * Ignores the connectivity flag and passes the url through unchanged, so the request is built
     * from the url alone.
     */
    private static String echo(String url, Boolean isNetworkConnected) throws Exception {
        return url;
    }

}
