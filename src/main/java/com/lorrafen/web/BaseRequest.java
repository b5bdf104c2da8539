/*
 * Base for requests that check connectivity and build request parameters as Rx Singles, sharing
 * the app context and network client with subclasses. createParams starts each parameter map with
 * the action name and an is_old_user flag sent as "1" or "0".
 */
package com.lorrafen.web;

import android.content.Context;

import com.lorrafen.web.logging.WebLog;

import io.reactivex.Single;

import java.util.HashMap;

public class BaseRequest {

    protected static final int[] retryDelays = {3, 7, 15};

    protected final Context context;
    protected final NetworkClient networkChecker;
    private boolean isOldUser;

    protected BaseRequest(Context context, NetworkClient networkChecker) {
        this.context = context;
        this.networkChecker = networkChecker;
    }

    protected Single<Boolean> checkConnection() {
        // Single.just reads the network state once, when checkConnection is called and not when
        // the Single is subscribed, so a later re-subscription reuses that result.
        return Single.just(networkChecker.isNetworkAvailable())
                .doOnSuccess(online -> {
                    if (!online) {
                        WebLog.config("No Internet connection");
                    }
                });
    }

    protected Single<HashMap<String, String>> createParams(String action) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("is_old_user", isOldUser ? "1" : "0");
        return Single.just(params);
    }

}
