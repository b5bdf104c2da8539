/*
 * Fetches the preset configuration over HTTP, choosing the URL from the application's subscription
 * settings. On success it stores the parsed list in the memory preset cache and then in the cached
 * preset store. The blocking fetch runs inside a Maybe on the IO scheduler. Each request is timed
 * with a Firebase Performance HTTP metric that is started before connecting and stopped on every
 * exit. A stored ETag makes requests conditional, and clearCache removes that stored key.
 */
package com.belveren.drum.pad.machine.beat.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.PresetConfig;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedPresetStore;
import com.belveren.drum.pad.machine.beat.cache.PresetCache;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class NetworkPresetSource implements PresetSource {
    private static final String TAG = NetworkPresetSource.class.getSimpleName();

    private final Context context;
    private final Gson gson;
    private final PresetCache cache;
    private final CachedPresetStore processor;


    @Inject
    public NetworkPresetSource(Context context, Gson gson, PresetCache cache, CachedPresetStore processor) {
        this.gson = gson;
        this.context = context;
        this.cache = cache;
        this.processor = processor;
    }

    @Override
    public Maybe<PresetListDTO> asMaybe() {
        // Deferred until subscription. There is no error hook here, so failures pass straight to
        // the subscriber after being logged inside the fetch.
        return Maybe.fromCallable(this::fetchPresets)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(cache::savePresets).doOnSuccess(processor::save);
    }

    @Override
    public Observable<PresetListDTO> asSingle() {
        return asMaybe().toObservable();
    }

    private PresetListDTO fetchPresets() throws Exception {


        DebugLog.debug(TAG, "Start loading preset config from network");

        InputStream inputStream = null;
        HttpMetric requestMetric = null;
        HttpURLConnection urlConnection = null;

        try {
            DrumPadMachineApplication application = DrumPadMachineApplication.getInstance();
            // The URL depends on the current subscription configuration, so it is recomputed on
            // every fetch.
            String configURL = PresetConfig.getPresetsConfigUrl(application.getSettings().getSubsConfiguration());
            DebugLog.debug(TAG, String.format("Config URL is: %s", configURL));

            URL url = new URL(configURL);

            // The metric is keyed by the full URL and the method, and it starts before the
            // connection opens, so it covers connecting, transfer and parsing.
            requestMetric =
                    FirebasePerformance.getInstance().newHttpMetric(configURL, "GET");

            requestMetric.start();

            urlConnection = (HttpURLConnection) url.openConnection();
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // conditional request with the last stored ETag
            urlConnection.setRequestProperty("If-None-Match", prefs.getString("PRESET_E_TAG12", ""));
            // Asking for gzip explicitly means decompression is done by hand below, and only when
            // the response declares gzip encoding.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(30000);
            // Limits are 30 s to connect and 60 s between reads. A timeout surfaces as an
            // IOException and fails the Maybe.
            urlConnection.setReadTimeout(60000);

            int respCode = urlConnection.getResponseCode();
            // Non-200 replies, 304 included, throw; payload size and code are recorded only on this path.
            if (respCode == 200) {
                if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equals("gzip")) {
                    inputStream = new GZIPInputStream(urlConnection.getInputStream());
                } else {
                    inputStream = urlConnection.getInputStream();
                }

                DebugLog.debug(TAG, String.format("Using target url: %s", url.toString()));
                PresetListDTO response = gson.fromJson(AppUtils.readStream(inputStream), PresetListDTO.class);
                DebugLog.debug(TAG, String.format("Loaded %s presets from network", response.getPresets() != null ? response.getPresets().size() : 0));

                // Saved only after the body parsed, so a failed parse leaves the previous tag in
                // place.
                String presetsETag = urlConnection.getHeaderField("ETag");
                if (!TextUtils.isEmpty(presetsETag)) {
                    SharedPreferences.Editor et = prefs.edit();
                    et.putString("PRESET_E_TAG12", presetsETag);
                    et.apply();
                }

                // getContentLength returns -1 when the server sends no length, and that value is
                // recorded unchanged.
                requestMetric.setResponsePayloadSize((long) urlConnection.getContentLength());
                requestMetric.setHttpResponseCode(respCode);
                return response;
            } else {
                String message = String.format("Invalid response code from server: %s", respCode);
                DebugLog.debug(TAG, message);

                throw new IOException(message);
            }
        } catch (JsonSyntaxException | IOException e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't load presets config from network: %s", e), e);
            throw e;
        } finally {
            IOUtils.closeQuietly(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (requestMetric != null) {
                requestMetric.stop();
            }
        }
    }

    /**
     * Removes the preset ETag key from the preferences returned by getPrefs. apply updates memory
     * at once and writes to disk asynchronously.
     */
    public static void clearCache() {
        SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
        SharedPreferences.Editor et = prefs.edit();
        et.remove("PRESET_E_TAG12");
        et.apply();
    }
}
