/*
 * Maps campaign URLs or names to files under a "modules-crosspromo" folder in the app cache
 * directory, writes HTTP responses there, checks for them and deletes a playable campaign's files.
 * Every path is the folder plus FileUtils.encodeFileName of the key, so the static getCachePath
 * and the instance methods resolve the same key to the same file.
 */
package com.lorrafen.crosspromo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.util.FileUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import okhttp3.Response;

/**
 * Manages cache files for campaign content
 */
public class CampaignCache {

    /**
     * Built once from the context and ending in a slash, so an encoded name can be appended
     * directly.
     */
    private final String cacheDirPath;

    CampaignCache(@NonNull final Context context) {
        cacheDirPath = context.getCacheDir() + "/modules-crosspromo/";
    }

    /**
     * Returns cache file path for the name
     */
    public static String getCachePath(@NonNull final Context context, @NonNull final String name) {
        return context.getCacheDir() + "/modules-crosspromo/" + FileUtils.encodeFileName(name);
    }

    /**
     * Returns full cache file path
     */
    String getCachedFilePath(@NonNull final String url) {
        return cacheDirPath + FileUtils.encodeFileName(url);
    }

    /**
     * Caches content
     */
    Single<String> cacheResponse(@NonNull Response response) {
        // The file is keyed by the response's request URL, so a later isCached call with that same
        // URL string finds it.
        return FileUtils.saveResponseToFile(response, getCachedFilePath(String.valueOf(response.request().url())));
    }

    /**
     * Method is checking that file is exist
     */
    boolean isCached(@NonNull final String name) {
        return FileUtils.fileExists(getCachedFilePath(name));
    }

    /**
     * Tries to clean cache data for specified campaign
     */
    Completable clearCampaignCache(@Nullable Campaign campaign) {
        // A null campaign and a non-playable one both complete at once without touching files;
        // only playable campaigns have cached files removed.
        if (campaign == null) {
            return Completable.complete();
        }
        if (!campaign.isPlayable()) {
            return Completable.complete();
        }
        // Each URL of the campaign is turned into its file path, logged and deleted;
        // flatMapCompletable completes after all deletions and errors if any of them errors.
        return Observable.fromIterable(campaign.getUrls())
                .map(this::getCachedFilePath)
                .doOnNext(s -> logRemoveFile(s))
                .flatMapCompletable(FileUtils::deleteFile);
    }

    private static void logRemoveFile(String s) throws Exception {
        CrossPromoLogger.logConfig("Remove %s", s);
    }
}
