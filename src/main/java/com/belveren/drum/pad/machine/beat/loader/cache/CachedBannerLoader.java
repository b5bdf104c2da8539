/*
 * Keeps the banner list as JSON in the app's files directory under feed_banners_v1.json. save
 * serializes a list over that file, and asMaybe reads it back on the io scheduler once subscribed,
 * passing each successfully parsed list to BannerCache.saveBanners. A missing or unreadable file
 * is logged and produces an empty Maybe instead of an error.
 */
package com.belveren.drum.pad.machine.beat.loader.cache;

import android.content.Context;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.cache.BannerCache;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoListDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.google.gson.Gson;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public class CachedBannerLoader implements CachedBannerStore {
    private final String TAG = CachedBannerLoader.class.getSimpleName();
    /**
     * Evaluates to feed_banners_v1.json; changing the number makes reads miss a file written under
     * the old name.
     */
    private static final String FILE_NAME = String.format("feed_banners_v%s.json", 1);
    private final String encoding = "UTF-8";
    private final Context context;
    private final BannerCache loader;
    private final Gson gson;

    @Inject
    public CachedBannerLoader(Gson gson, Context context, BannerCache loader) {
        this.context = context;
        this.loader = loader;
        this.gson = gson;
    }

    /**
     * Resolved on each call against context.getFilesDir(), so save and reads share one path.
     */
    public File getFile() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    @Override
    public void save(BannerInfoListDTO bannerInfoListDTO) {
        File file = getFile();
        // append is false, so each save replaces the whole file, and try-with-resources closes the
        // stream on every path.
        try (OutputStream stream = new FileOutputStream(file, false)) {
            DebugLog.debug(TAG, String.format("Try to save %s banners into %s",
                    bannerInfoListDTO.getFeedBanners() != null ? bannerInfoListDTO.getFeedBanners().size() : 0,
                    file.getAbsolutePath()));
            stream.write(gson.toJson(bannerInfoListDTO).getBytes(encoding));
            stream.flush();
            DebugLog.debug(TAG, String.format("%s banners saved successful",
                    bannerInfoListDTO.getFeedBanners() != null ? bannerInfoListDTO.getFeedBanners().size() : 0));
        } catch (IOException e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't save banners into %s due reason: %s",
                    file.getAbsolutePath(), e.toString()), e);
        }
    }

    @Override
    public Maybe<BannerInfoListDTO> asMaybe() {
        return Maybe.fromCallable(this::readCachedBanners)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(loader::saveBanners);
    }

    private BannerInfoListDTO readCachedBanners() throws Exception {
        final File file = getFile();
        DebugLog.debug(TAG, String.format("Try to load banners from %s", file.getAbsolutePath()));
        FileInputStream is = null;
        BannerInfoListDTO banners = null;
        try {
            is = new FileInputStream(file);
            banners = gson.fromJson(AppUtils.readStream(is), BannerInfoListDTO.class);
            DebugLog.debug(TAG, String.format("Successfully extracted %s banners from %s",
                    banners.getFeedBanners() != null ? banners.getFeedBanners().size() : 0, file.getAbsolutePath()));
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't extract banners from %s due reason: %s",
                    file.getAbsolutePath(), e.getMessage()), e);
        } finally {
            // is stays null if opening the file failed, and that null still is closed quietly.
            IOUtils.closeQuietly(is);
        }
        return banners;
    }

    /**
     * Same single read as asMaybe, exposed as an Observable that emits at most one list and then
     * completes.
     */
    @Override
    public Observable<BannerInfoListDTO> asSingle() {
        return asMaybe().toObservable();
    }
}
