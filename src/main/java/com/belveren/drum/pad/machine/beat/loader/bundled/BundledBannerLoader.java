/*
 * Reads the banner list bundled as the raw resource feed_banners, parses it with Gson into a
 * BannerInfoListDTO and, on success, hands it to BannerCache.saveBanners. asMaybe does the read on
 * the io scheduler once subscribed, and asSingle is that same Maybe as an Observable of zero or
 * one item. A JSON or IO failure is logged and yields null, which Maybe.fromCallable turns into an
 * empty completion, so the cache is then left untouched.
 */
package com.belveren.drum.pad.machine.beat.loader.bundled;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class BundledBannerLoader implements BundledBannerSource {
    private static final String TAG = BundledBannerLoader.class.getSimpleName();
    private final Context context;
    private final Gson gson;
    private final BannerCache loader;

    @Inject
    public BundledBannerLoader(Context context, Gson gson, BannerCache loader) {
        this.context = context;
        this.gson = gson;
        this.loader = loader;
    }

    @Override
    public Observable<BannerInfoListDTO> asSingle() {
        return asMaybe().toObservable();
    }

    @Override
    public Maybe<BannerInfoListDTO> asMaybe() {
        // Nothing is read until subscription, and doOnSuccess runs only when a non-null list is
        // emitted.
        return Maybe.fromCallable(this::readBundledBanners)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(loader::saveBanners);
    }

    private BannerInfoListDTO readBundledBanners() throws Exception {
        DebugLog.debug(TAG, "Start loading default banner's config from internal resources");
        final InputStream stream = context.getResources().openRawResource(R.raw.feed_banners);
        BannerInfoListDTO banners = null;
        try {
            banners = gson.fromJson(AppUtils.readStream(stream), BannerInfoListDTO.class);
            if (banners.getFeedBanners() != null) {
                DebugLog.debug(TAG, String.format("Extracting %s banners from default config", banners.getFeedBanners().size()));
            }
        } catch (JsonSyntaxException | IOException e) {
            DebugLog.error(TAG, "Can't open internal banner's presets config: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on both paths, so the stream reaches closeQuietly whether or not parsing failed.
            IOUtils.closeQuietly(stream);
        }
        return banners;
    }
}
