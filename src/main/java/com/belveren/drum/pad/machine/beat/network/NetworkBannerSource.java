/*
 * Downloads the cross-promo banner list over HTTP and parses it with Gson. On success it writes
 * the list to the in-memory banner cache and then to the cached banner store. asMaybe wraps the
 * blocking fetch in a Maybe on the IO scheduler, and asSingle exposes the same work as an
 * observable. The fetch sends a conditional GET with the stored ETag and saves the new ETag after
 * a 200 reply. Any other status becomes an IOException, so subscribers see an error rather than an
 * empty result.
 */
package com.belveren.drum.pad.machine.beat.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.PresetConfig;
import com.belveren.drum.pad.machine.beat.loader.cache.CachedBannerStore;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class NetworkBannerSource implements BannerSource {
    private static final String TAG = NetworkBannerSource.class.getSimpleName();

    private final Context context;
    private final Gson gson;

    private final BannerCache cache;
    private final CachedBannerStore processor;


    @Inject
    public NetworkBannerSource(Context context, Gson gson, BannerCache cache, CachedBannerStore processor) {
        this.gson = gson;
        this.context = context;
        this.cache = cache;
        this.processor = processor;
    }

    @Override
    public Maybe<BannerInfoListDTO> asMaybe() {
        // Nothing runs until subscription. The fetch then executes on the IO scheduler, the memory
        // cache is updated before the store, and failures are logged but still reach the
        // subscriber.
        return Maybe.fromCallable(this::fetchBanners).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSuccess(cache::saveBanners)
                .doOnSuccess(processor::save).doOnError(throwable -> logLoadError(throwable));
    }

    private BannerInfoListDTO fetchBanners() throws Exception {
        DebugLog.debug(TAG, "Start loading banner's config from network");

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(PresetConfig.getCrossPromoUrl());

            urlConnection = (HttpURLConnection) url.openConnection();
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // conditional request with the last stored ETag
            urlConnection.setRequestProperty("If-None-Match", prefs.getString("PRESET_E_TAG_BANNER_1", ""));
            // Because gzip is requested explicitly, the body has to be decompressed here; the
            // branch below does this only when the server confirms gzip encoding.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestMethod("GET");
            // Waits up to 30 s to connect and 60 s between reads. Hitting either limit raises an
            // IOException that fails the Maybe.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(60000);

            int respCode = urlConnection.getResponseCode();
            // Only 200 yields data. A 304 for an unchanged ETag, or any other code, falls to the
            // else branch and fails.
            if (respCode == 200) {
                if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equals("gzip")) {
                    inputStream = new GZIPInputStream(urlConnection.getInputStream());
                } else {
                    inputStream = urlConnection.getInputStream();
                }

                DebugLog.debug(TAG, String.format("Using target url: %s", url.toString()));
                BannerInfoListDTO response = gson.fromJson(AppUtils.readStream(inputStream), BannerInfoListDTO.class);
                DebugLog.debug(TAG, String.format("Loaded %s banners from network", response.getFeedBanners() != null ? response.getFeedBanners().size() : 0));

                // The ETag is stored only after parsing succeeds, so a malformed body keeps the
                // old tag and the next call requests the content again.
                String presetsETag = urlConnection.getHeaderField("ETag");
                if (!TextUtils.isEmpty(presetsETag)) {
                    SharedPreferences.Editor et = prefs.edit();
                    et.putString("PRESET_E_TAG_BANNER_1", presetsETag);
                    et.apply();
                }

                urlConnection.disconnect();

                return response;
            } else {
                String message = String.format("Invalid response code from server: %s", respCode);
                DebugLog.debug(TAG, message);

                throw new IOException(message);
            }
        } catch (JsonSyntaxException | IOException e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't load banner's config from network: %s", e), e);
            throw e;
        } finally {
            IOUtils.closeQuietly(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static void logLoadError(Throwable throwable) throws Exception {
        DebugLog.debug(TAG, String.format("Can't load banners from network, due reason: %s", throwable.getMessage()));
    }

    @Override
    public Observable<BannerInfoListDTO> asSingle() {
        // Emits at most one list and then completes, or errors. Each subscription triggers a fresh
        // network fetch.
        return asMaybe().toObservable();
    }
}
