/*
 * Puts an on-device download cache in front of BaseSoundManager: the MediaPlayer gets a proxy URL
 * from MediaLoader instead of the raw source URL. The constructor configures the MediaLoader
 * singleton for the application. toPlayablePath registers a download listener for the URL before
 * asking for its proxy, and download failures are routed into the overridable onDownloadError
 * hook.
 */
package com.belveren.drum.pad.machine.beat.soundengine.soundmanager;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.vincan.medialoader.MediaLoader;
import com.vincan.medialoader.MediaLoaderConfig;

import java.io.File;

/**
 * Sound manager that can cache files
 */
public abstract class CachedSoundManager<T> extends BaseSoundManager<T> {
    /**
     * A single listener instance is shared by every URL; only its error path acts, forwarding to
     * onDownloadError so subclasses can react.
     */
    private com.vincan.medialoader.download.DownloadListener downloadListener = new com.vincan.medialoader.download.DownloadListener() {
        @Override
        public void onProgress(String url, File file, int progress) {
            DebugLog.debug(TAG, String.format("Download progress: %d for url: '%s'", progress, url));
        }

        @Override
        public void onError(String uri, Throwable exception) {
            DebugLog.debug(TAG, String.format("Download failed for url '%s' due reason: %s", uri, exception.getMessage()));
            onDownloadError(uri, exception);
        }
    };

    /**
     * Turns off the library's logging and initialises the shared MediaLoader with this
     * configuration each time an instance is built.
     */
    public CachedSoundManager() {
        com.vincan.medialoader.utils.LogUtil.writeDebugLogs(false);
        com.vincan.medialoader.utils.LogUtil.writeLogs(false);

        DrumPadMachineApplication application = DrumPadMachineApplication.getInstance();
        // Limits the cache to 30 files and 100 * 1024 * 1024 = 104857600 bytes. The time limit 7 *
        // 24 * 60 * 60 = 604800 is the number of seconds in a week. Downloads use three threads.
        MediaLoaderConfig config = new MediaLoaderConfig.Builder(application)
                .cacheRootDir(com.vincan.medialoader.DefaultConfigFactory.createCacheRootDir(application, "dcache"))
                .cacheFileNameGenerator(new com.vincan.medialoader.data.file.naming.HashCodeFileNameCreator())
                .maxCacheFilesCount(30)
                .maxCacheFilesSize(100L * 1024 * 1024)
                .maxCacheFileTimeLimit(7L * 24 * 60 * 60)
                .downloadThreadPoolSize(3)
                .downloadThreadPriority(1)
                .build();

        MediaLoader.getInstance(application).init(config);
    }

    @Override
    protected String toPlayablePath(String rawUri) {
        // The listener is attached before the proxy URL is requested, so errors from the download
        // started for that URL are reported.
        getMediaCache().addDownloadListener(rawUri, this.downloadListener);
        String result = getMediaCache().getProxyUrl(rawUri);
        DebugLog.debug(TAG, String.format("Cached path: %s", result));
        return super.toPlayablePath(result);
    }

    /**
     * Called when download is so bad
     * @param url Url that can't be downloaded
     * @param throwable Error that cant download
     */
    protected void onDownloadError(String url, Throwable throwable) {
        getMediaCache().getCacheFile(url);
    }

    /**
     * Looks up the same singleton that the constructor initialised, keyed by the application
     * instance.
     */
    public MediaLoader getMediaCache() {
        return MediaLoader.getInstance(DrumPadMachineApplication.getInstance());
    }
}
