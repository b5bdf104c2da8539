/*
 * Stand-in for the MediaLoader library (com.vincan:medialoader), which no registry here serves.
 * The library streams a url through a local caching proxy. Here nothing is proxied: a url whose
 * file is already in the cache folder plays from that file, any other url plays as given (the
 * player fetches it). Download listeners are kept per url.
 */
package com.vincan.medialoader;

import android.content.Context;

import com.vincan.medialoader.download.DownloadListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaLoader {

    private static MediaLoader instance;

    private MediaLoaderConfig config;
    private final Map<String, DownloadListener> listeners = new HashMap<>();

    private MediaLoader(Context context) {
        this.config = new MediaLoaderConfig.Builder(context).build();
    }

    public static synchronized MediaLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MediaLoader(context.getApplicationContext());
        }
        return instance;
    }

    public void init(MediaLoaderConfig config) {
        this.config = config;
    }

    public void addDownloadListener(String url, DownloadListener listener) {
        listeners.put(url, listener);
    }

    public File getCacheFile(String url) {
        return new File(config.cacheRootDir, config.fileNameCreator.create(url));
    }

    public String getProxyUrl(String url) {
        final File file = getCacheFile(url);
        return file.exists() ? file.getAbsolutePath() : url;
    }
}
