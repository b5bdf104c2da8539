package com.belveren.drum.pad.machine.beat.soundengine.soundmanager;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.vincan.medialoader.c_2;
import com.vincan.medialoader.d_2;

import java.io.File;

/**
 * Sound manager that can cache files
 */
public abstract class CachedSoundManager<T> extends BaseSoundManager<T> {
    private com.vincan.medialoader.c.a_2 downloadListener = new com.vincan.medialoader.c.a_2() {
        @Override
        public void a(String url, File file, int progress) {
            DebugLog.debug(TAG, String.format("Download progress: %d for url: '%s'", progress, url));
        }

        @Override
        public void a(String uri, Throwable exception) {
            DebugLog.debug(TAG, String.format("Download failed for url '%s' due reason: %s", uri, exception.getMessage()));
            onDownloadError(uri, exception);
        }
    };

    public CachedSoundManager() {
        com.vincan.medialoader.e.b_2.a(false);
        com.vincan.medialoader.e.b_2.b(false);

        DrumPadMachineApplication application = DrumPadMachineApplication.getInstance();
        d_2 config = new d_2.a_2(application)
                .a(com.vincan.medialoader.a_2.a(application, "dcache"))
                .a(new com.vincan.medialoader.b.a.b.b_2())
                .a(30)
                .a(100L * 1024 * 1024)
                .b(7L * 24 * 60 * 60)
                .b(3)
                .c(1)
                .a();

        c_2.a(application).a(config);
    }

    @Override
    protected String toPlayablePath(String rawUri) {
        getMediaCache().a(rawUri, this.downloadListener);
        String result = getMediaCache().a(rawUri);
        DebugLog.debug(TAG, String.format("Cached path: %s", result));
        return super.toPlayablePath(result);
    }

    /**
     * Called when download is so bad
     * @param url Url that can't be downloaded
     * @param throwable Error that cant download
     */
    protected void onDownloadError(String url, Throwable throwable) {
        getMediaCache().c(url);
    }

    private c_2 getMediaCache() {
        return c_2.a(DrumPadMachineApplication.getInstance());
    }
}
