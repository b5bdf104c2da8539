/*
 * Fetches Firebase Remote Config and turns every activated key into one flat JSON string.
 * fetchConfigJson wraps the callback-based fetch in a Single: each subscription applies default
 * settings, starts the fetch and completes from the completion listener. A failure flows to
 * RetryWithDelay, which resubscribes and so starts a new fetch.
 */
package com.lorrafen.config.firebase;

import com.lorrafen.config.log.ConfigLogger;
import com.lorrafen.rx.RetryWithDelay;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseConfigFetcher {

    //seconds
    private static final int[] retryDelaysSeconds = new int[]{3, 7, 10};

    public static Single<String> fetchConfigJson() {
        // The Remote Config instance is taken when fetchConfigJson is called, not per
        // subscription, so retries reuse it.
        return Single.just(FirebaseRemoteConfig.getInstance())
                .flatMap(firebase -> fetchSource(firebase))
                .retryWhen(new RetryWithDelay(retryDelaysSeconds) {
                    @Override
                    public void onRetry(int delaySeconds) {
                        ConfigLogger.logConfigFormatted("FirebaseRemoteConfig: Retry in %d(s)", delaySeconds);
                    }
                });
    }

    private static SingleSource<String> fetchSource(FirebaseRemoteConfig firebase) throws Exception {
        return Single.create(emitter -> fetchConfig(firebase, emitter));
    }

    private static void fetchConfig(FirebaseRemoteConfig firebase, SingleEmitter<String> emitter) throws Exception {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        firebase.setConfigSettings(configSettings);
        firebase.fetch().addOnCompleteListener(task -> onFetchComplete(firebase, emitter, task));
    }

    private static void onFetchComplete(FirebaseRemoteConfig firebase, SingleEmitter<String> emitter, Task<Void> task) {
        if (task.isSuccessful()) {
            // Activates the fetched values before reading them, so toJsonString sees this fetch
            // rather than the previously active set.
            firebase.activateFetched();
            String json = toJsonString(firebase);
            emitter.onSuccess(json);
        } else {
            emitter.onError(new Throwable("Error on FirebaseRemoteConfig fetch"));
        }
    }

    private static String toJsonString(FirebaseRemoteConfig firebase) {
        JSONObject jsonObject = new JSONObject();

        // A null prefix returns all keys. Every value is read with getString, so numbers and
        // booleans end up as JSON strings.
        Set<String> allKeys = firebase.getKeysByPrefix(null);
        try {
            for (String key : allKeys) {
                String value = firebase.getString(key);
                jsonObject.put(key, value);
            }
        } catch (JSONException e) {
            // A JSONException ends the loop; keys added before it are still returned, so the
            // result can be partial.
            ConfigLogger.logErrorWithThrowable("Error on parsing Firebase config ", e);
        }
        return jsonObject.toString();
    }
}
