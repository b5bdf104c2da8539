/*
 * Process-wide HTTP setup. A lazily created singleton holds one OkHttpClient with short timeouts,
 * a header interceptor, a small disk cache and body logging in debug builds, plus a
 * ConnectivityManager for online checks. Connectivity is offered both as a one-shot boolean and as
 * an Rx stream of changes. Static helpers produce the user agent and Accept-Language values.
 */
package com.lorrafen.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorrafen.utils.AppInfo;
import com.lorrafen.web.logging.WebLog;
import com.lorrafen.web.network.NetworkConnectivity;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class NetworkClient {

    private final ConnectivityManager connectivityManager;
    private final Cache httpCache;
    private final OkHttpClient client;
    private final HeaderInterceptor interceptor;
    private final boolean debugMode;

    private static volatile NetworkClient instance;

    /**
     * Double-checked locking on a volatile field: only the first caller's context builds the
     * instance, and later contexts are ignored.
     */
    public static NetworkClient getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkClient.class) {
                if (instance == null) {
                    instance = new NetworkClient(context, "modules-web");
                }
            }
        }
        return instance;
    }

    private NetworkClient(Context context, String cacheName) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        interceptor = new HeaderInterceptor(context);
        // Response cache capped at 1024 * 1024 bytes (1 MiB) in a subdirectory of the app cache
        // dir named by cacheName.
        httpCache = new Cache(new File(context.getCacheDir(), cacheName), 1024 * 1024);
        debugMode = AppInfo.isDebug(context);
        // Must stay last: buildClient reads interceptor, httpCache and debugMode, which would
        // still be null or false if it ran earlier.
        client = buildClient();
    }

    public OkHttpClient getClient() {
        return client;
    }

    private OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(5500, TimeUnit.MILLISECONDS)
                .addInterceptor(interceptor)
                .cache(httpCache);
        // The logger is added after the header interceptor, so the logged request already carries
        // whatever headers that interceptor sets.
        if (debugMode) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }
        return builder.build();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return ni != null && ni.isConnected();
    }

    public Observable<Boolean> checkNetworkRx() {
        // Below Lollipop no connectivity watcher is created and Observable.empty() is returned instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Observable.create(new NetworkConnectivity(connectivityManager))
                    .map(online -> isNetworkAvailable())
                    .distinctUntilChanged();
        } else {
            return Observable.empty();
        }
    }

    public static Single<String> getUserAgent(final Context context) {
        // Falls back in two steps. A failure or a 500 ms timeout yields the http.agent system
        // property. If that property is null, RxJava rejects the null value as an error, and
        // onErrorReturnItem turns that into an empty string.
        return Single.fromCallable(() -> fetchUserAgent(context))
                .timeout(500, TimeUnit.MILLISECONDS)
                .doOnError(error -> WebLog.error("Error on getting WebViewUserAgent", error))
                .onErrorReturn(error -> System.getProperty("http.agent"))
                .onErrorReturnItem("");
    }

    private static String fetchUserAgent(Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return WebSettings.getDefaultUserAgent(context);
        } else {
            return new WebView(context).getSettings().getUserAgentString();
        }
    }

    public static String getAcceptLanguage() {
        androidx.core.os.LocaleListCompat locale = androidx.core.os.LocaleListCompat.getAdjustedDefault();
        StringBuilder builder = new StringBuilder();
        builder.append(locale.get(0).toString());
        for (int i = 1; i < locale.size(); i++) {
            // The first locale keeps its full form with no q value; later ones use only the
            // language, with q falling by 0.1, so [en_US, de_DE, fr] gives "en_US, de;q=0.9,
            // fr;q=0.8". Locale.US keeps the decimal separator a dot.
            builder.append(String.format(Locale.US, ", %s;q=%.1f", locale.get(i).getLanguage(), 1f - i * 0.1F));
        }

        return builder.toString();
    }
}
