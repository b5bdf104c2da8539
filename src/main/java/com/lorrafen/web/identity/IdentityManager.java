package com.lorrafen.web.identity;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrafen.utils.AppInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The SDK's entry to the ids of this install and device: the installation id, and the Google
 * advertising id, Firebase instance id, Adjust adid and ANDROID_ID that {@link IdentityProvider}
 * fetches. Set going once by the SDK start-up, which starts the fetches.
 */
public class IdentityManager {

    private static volatile IdentityManager instance;

    private final Context context;
    private final IdentityProvider provider;

    public static void initialize(@NonNull Context context) {
        if (instance == null) {
            synchronized (IdentityManager.class) {
                if (instance == null) {
                    instance = new IdentityManager(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Throws NullPointerException until initialize has been called once.
     */
    public static IdentityManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("IdentityManager is not initialized");
        }
        return instance;
    }

    private IdentityManager(Context context) {
        this.context = context;
        this.provider = IdentityProvider.getInstance(context);
    }

    /**
     * The id of this installation (made once and kept).
     */
    public Single<String> observeIdentity() {
        return Single.fromCallable(() -> AppInfo.getLorrafenId(context));
    }

    /**
     * Completes as soon as the Google ad id or the Firebase instance id is known.
     */
    public Completable requestIds() {
        return provider.awaitGoogleAndFirebaseIds();
    }

    /**
     * Completes once the Adjust adid is known.
     */
    public Completable requestAdidState() {
        return provider.adjustId().ignoreElement();
    }

    /**
     * Empty at once on a device without Play services, where no id can be had.
     */
    public Single<String> getGoogleAdId() {
        if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return Single.just("");
        }
        return provider.googleAdIdString();
    }

    public Single<AdvertisingIdClient.Info> getAdInfo() {
        return provider.googleAdId();
    }

    public Single<String> getInstanceId() {
        return provider.firebaseId();
    }

    public Single<String> getAdid() {
        return provider.adjustId();
    }

    public String getAndroidId() {
        return provider.androidId();
    }
}
