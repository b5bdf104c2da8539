/*
 * Collects three device identifiers as RxJava Singles: the Google advertising ID, the Firebase
 * instance ID and the Adjust ID. The constructor builds each fetch, wraps it with cache() and
 * subscribes at once, so every request starts when the singleton is first created. Later
 * subscribers get the stored result or error without a new fetch. Each fetch runs on the io
 * scheduler, retries through RetryWithDelay with its delay list and logs a final error, while the
 * public getters switch delivery to the main thread. getInstance must run before get, which throws
 * otherwise.
 */
package com.lorrafen.web.identity;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.adjust.sdk.Adjust;
import com.lorrafen.rx.RetryWithDelay;
import com.lorrafen.web.logging.WebLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class IdentityProvider {

    /**
     * Seconds handed to RetryWithDelay and echoed in the onRetry log lines. Adjust uses short gaps
     * because fetchAdjustId fails until the SDK has an ID, so it is polled.
     */
    private static final int[] RETRY_DELAYS = {5, 15, 30, 300}; // in seconds
    private static final int[] ADJUST_RETRY_DELAYS = {2, 1, 1, 1, 1, 1}; // in seconds

    private static volatile IdentityProvider instance = null;

    /**
     * Throws NullPointerException until getInstance has created the singleton, so it only suits
     * callers that run after initialization.
     */
    public static IdentityProvider get() {
        if (instance == null) {
            throw new NullPointerException();
        }

        return instance;
    }

    public static IdentityProvider getInstance(@NonNull Context context) {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads, and the second null check inside the lock stops two threads from both
        // constructing it. Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            synchronized (IdentityProvider.class) {
                if (instance == null) {
                    instance = new IdentityProvider(context);
                }
            }
        }

        return instance;
    }

    private final Application application;

    private final Single<String> adjustIdSingle;
    private final Single<Info> googleAdIdSingle;
    private final Single<String> firebaseIdSingle;

    private IdentityProvider(@NonNull Context context) {
        // Holds the application context rather than the caller's context, so the long-lived
        // singleton does not keep an activity alive.
        application = (Application) context.getApplicationContext();

        adjustIdSingle = adjustIdObservable().cache();
        // cache() shares this single run with every later subscriber, so the getters never start a
        // second fetch.
        adjustIdSingle.subscribe();

        googleAdIdSingle = googleAdIdObservable().cache();
        // Empty handlers only start the fetch; its outcome is read later through googleAdId or
        // googleAdIdString, which replay it from the cache.
        googleAdIdSingle.subscribe(info -> { }, error -> { });

        firebaseIdSingle = firebaseIdObservable().cache();
        firebaseIdSingle.subscribe(id -> { }, error -> { });
    }

    /**
     * The request is started when this instance is created.
     *
     * @return google ad id info
     */
    public Single<Info> googleAdId() {
        return googleAdIdSingle.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds a new uncached Single on each call, so every subscription runs a new fetch with its
     * own retries. Unlike googleAdId, it does not switch to the main thread.
     */
    public Single<Info> googleAdIdFresh() {
        return googleAdIdObservable();
    }

    /**
     * GoogleAdId as a string.
     *
     * @return google ad id string
     */
    public Single<String> googleAdIdString() {
        return googleAdIdSingle.map(Info::getId).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * FirebaseInstanceId
     *
     * @return latest firebase instance id
     */
    public Single<String> firebaseId() {
        return firebaseIdSingle.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * AdjustId
     *
     * @return latest adjust id
     */
    public Single<String> adjustId() {
        return adjustIdSingle.observeOn(AndroidSchedulers.mainThread());
    }

    public Completable awaitGoogleAndFirebaseIds() {
        // Completes as soon as either the Google ad ID or the Firebase ID arrives; take(1) stops
        // after the first value and ignoreElements drops it.
        return Observable.merge(googleAdIdString().toObservable(), firebaseId().toObservable()).take(1L).ignoreElements();
    }

    public Completable zipGoogleAdIdAndFirebaseId() {
        // Completes only once both IDs are available, since zip pairs one value from each source;
        // the pair itself is discarded.
        return Observable.zip(googleAdIdString().toObservable(), firebaseId().toObservable(), Pair::new).take(1L).ignoreElements();
    }

    public Completable zipAllIds() {
        // Same wait, extended to all three IDs; firstValue only satisfies zip's combiner, and
        // ignoreElements drops its result.
        return Observable.zip(googleAdIdString().toObservable(), firebaseId().toObservable(), adjustId().toObservable(), IdentityProvider::firstValue).take(1L).ignoreElements();
    }

    @SuppressLint("HardwareIds")
    public String androidId() {
        // Reads system settings on every call on the caller's thread, with no caching.
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String firstValue(String googleAdId, String firebaseId, String adjustId) {
        return googleAdId;
    }

    private Single<Info> googleAdIdObservable() {
        return Single.create(this::fetchGoogleAdId)
            .subscribeOn(Schedulers.io())
            .retryWhen(new RetryWithDelay(RETRY_DELAYS) {
                @Override
                public void onRetry(int delaySeconds) {
                    WebLog.config("Identification. GoogleAdId will retry in %d(s)", delaySeconds);
                }
            })
            .doOnError(IdentityProvider::logGoogleAdIdError);
    }

    private void fetchGoogleAdId(@NonNull SingleEmitter<Info> emitter) throws Exception {
        // Play services availability is checked first, so a missing or unusable install fails with
        // the reason text from getErrorString. That error goes through the same retry path.
        final int connectionResult = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(application);
        if (connectionResult != ConnectionResult.SUCCESS) {
            emitter.onError(new IllegalStateException("Google Play services error: " + GoogleApiAvailabilityLight.getInstance().getErrorString(connectionResult)));
            return;
        }

        try {
            // This is a blocking call, which is why the Single subscribes on the io scheduler. The
            // listed checked exceptions become onError so retries apply to them.
            final Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
            emitter.onSuccess(idInfo);
            WebLog.debug("Identification. GoogleAdId: " + idInfo);
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            emitter.onError(e);
        }
    }

    private static void logGoogleAdIdError(Throwable throwable) throws Exception {
        WebLog.error("Identification. Error on GoogleAd fetch", throwable);
    }

    private Single<String> firebaseIdObservable() {
        return Single.create(IdentityProvider::fetchFirebaseId)
            .subscribeOn(Schedulers.io())
            .retryWhen(new RetryWithDelay(RETRY_DELAYS) {
                @Override
                public void onRetry(int delaySeconds) {
                    WebLog.config("Identification. FirebaseInstanceId will retry in %d(s)", delaySeconds);
                }
            })
            .doOnError(IdentityProvider::logFirebaseIdError);
    }

    private static void fetchFirebaseId(@NonNull SingleEmitter<String> emitter) throws Exception {
        try {
            // Any exception from the Firebase call becomes onError, so it is retried like the
            // other IDs.
            final String firebaseToken = FirebaseInstanceId.getInstance().getId();
            emitter.onSuccess(firebaseToken);
            WebLog.debug("Identification. FirebaseInstanceId: " + firebaseToken);
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    private static void logFirebaseIdError(Throwable throwable) throws Exception {
        WebLog.error("Identification. Error on FirebaseInstanceId fetch", throwable);
    }

    private Single<String> adjustIdObservable() {
        return Single.create(IdentityProvider::fetchAdjustId)
            .subscribeOn(Schedulers.io())
            .retryWhen(new RetryWithDelay(ADJUST_RETRY_DELAYS) {
                @Override
                public void onRetry(int delaySeconds) {
                    WebLog.config("Identification. AdjustId will retry in %d(s)", delaySeconds);
                }
            })
            .doOnError(IdentityProvider::logAdjustIdError);
    }

    private static void fetchAdjustId(@NonNull SingleEmitter<String> emitter) throws Exception {
        // The ID counts only when Adjust is enabled and getAdid returns non-empty text;
        // TextUtils.isEmpty treats null as empty too. Otherwise the Single fails with "AdjustId
        // not ready", which hands control to the retry step.
        if (Adjust.isEnabled()) {
            final String adjustId = Adjust.getAdid();
            if (!TextUtils.isEmpty(adjustId)) {
                WebLog.debug("Identification. AdjustId: " + adjustId);
                emitter.onSuccess(adjustId);
                return;
            }
        }

        emitter.onError(new Throwable("AdjustId not ready"));
    }

    private static void logAdjustIdError(Throwable throwable) throws Exception {
        WebLog.error("Identification. Error on AdjustId fetch", throwable);
    }
}
