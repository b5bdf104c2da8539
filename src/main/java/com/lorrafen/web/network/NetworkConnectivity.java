/*
 * Turns ConnectivityManager callbacks into a stream of booleans when passed to Observable.create.
 * subscribe stores the emitter and registers a callback for networks with internet capability;
 * that callback emits true on onAvailable and false on onLost. Because the emitter's disposable is
 * this object, disposing the subscription unregisters the callback. One instance holds one
 * emitter, so it serves one subscription at a time.
 */
package com.lorrafen.web.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

public class NetworkConnectivity implements Disposable, ObservableOnSubscribe<Boolean> {

    private final ConnectivityManager connectivityManager;

    private NetworkRequest networkRequest;

    private ObservableEmitter<Boolean> emitter;

    /**
     * Each event maps straight to a value, so losing one network emits false even while another
     * suitable network may still be up.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            if (emitter != null) {
                emitter.onNext(true);
            }
        }

        @Override
        public void onLost(Network network) {
            if (emitter != null) {
                emitter.onNext(false);
            }
        }
    };

    public NetworkConnectivity(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) {
        this.emitter = emitter;
        // Linking this object as the emitter's disposable makes RxJava call dispose when the
        // subscriber disposes.
        this.emitter.setDisposable(this);

        networkRequest = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    @Override
    public void dispose() {
        // The emitter is cleared before unregistering, so a callback arriving in the meantime
        // finds null and emits nothing.
        emitter = null;
        connectivityManager.unregisterNetworkCallback(networkCallback);
        networkRequest = null;
    }

    @Override
    public boolean isDisposed() {
        // networkRequest doubles as the disposed flag. It is null before subscribe and after
        // dispose, so a fresh instance also reports disposed.
        return networkRequest == null;
    }

}
