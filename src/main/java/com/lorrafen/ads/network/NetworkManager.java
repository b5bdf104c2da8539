/*
 * Keeps a single process-wide ApiClient created with sandbox off by the first init call; later
 * calls do nothing and ignore their context.
 */
package com.lorrafen.ads.network;

import android.content.Context;

public final class NetworkManager {

    /**
     * Volatile so the double-checked locking in init publishes a fully constructed instance.
     */
    private static volatile NetworkManager instance;

    public static void init(Context context) {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager(context);
                }
            }
        }
    }


    private ApiClient apiClient;

    private NetworkManager(Context context) {
        apiClient = new ApiClient(context, false);
    }
}
