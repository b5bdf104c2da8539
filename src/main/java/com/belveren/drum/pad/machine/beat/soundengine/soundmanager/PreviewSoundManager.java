/*
 * Plays an audio preview for a preset through the cached MediaPlayer pipeline and reports how it
 * went to analytics. startPreview records the start time, clears the chosen URL and delegates to
 * the base play, which calls getDataPath to pick one of the preset's two preview URLs. It then
 * arms a 60-second timer that treats the preview as a download timeout unless notifyPrepared
 * cancels it first. Download errors for the current preset's URLs are posted to the main thread
 * and reach listeners through the base onError with code -1, or -2 for a timeout. Stopping a
 * playing preview and completion both log a preview_started event carrying the preparation time,
 * rounded to half-second steps.
 */
package com.belveren.drum.pad.machine.beat.soundengine.soundmanager;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

/**
 * Preview sound manager
 */
public class PreviewSoundManager extends CachedSoundManager<PreviewSoundManager.PreviewInfo> {
    /**
     * Preview info for sound playing
     */
    public static class PreviewInfo {
        public final String Category;
        public final PresetInfoDTO Info;

        public PreviewInfo(String category, PresetInfoDTO info) {
            Category = category;
            Info = info;
        }
    }

    private static final String TAG = PreviewSoundManager.class.getSimpleName();
    private Timer preparingTimer;
    /**
     * Set from the monotonic elapsedRealtime clock by startPreview; -1 only before the first
     * preview.
     */
    private long startTime = -1;
    /**
     * Seconds between startPreview and notifyPrepared; for example, a start at 10000 ms and
     * preparation at 12300 ms give 2.3.
     */
    private double playedSeconds = 0;
    /**
     * Volatile because the play path writes it and the preparing timer thread reads it.
     */
    private volatile String previewUrl;
    /**
     * Bound to the main looper so errors detected on download or timer threads are reported to
     * listeners on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Routes every start through startPreview so the start time, URL reset and timeout timer are
     * always set up.
     */
    @Override
    public void play(PreviewInfo source) throws IOException {
        startPreview(source);
    }

    @Override
    protected String getDataPath(PreviewInfo source) {
        String url = pickPreviewUrl(source);
        // Stored so the timeout task reports the URL that was actually chosen.
        previewUrl = url;
        return url;
    }

    private void cancelPrepareTimer() {
        Timer timer = this.preparingTimer;
        if (timer != null) {
            DebugLog.debug(TAG, "Preparing timer was cancelled");
            this.preparingTimer = null;
            timer.cancel();
            timer.purge();
        }
    }

    private void schedulePrepareTimer() {
        // Any earlier timer is cancelled first, so at most one timeout is armed.
        cancelPrepareTimer();
        // Reports a timeout if the preview isn't prepared in time
        Timer timer = new Timer();
        DebugLog.debug(TAG, String.format(Locale.US, "Preparing timer was scheduled with timeout: %d ms", 60000));
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DebugLog.debug(TAG, "Preparing timer task was called");
                PreviewInfo info = getSource();
                if (info != null && info.Info != null) {
                    String url = previewUrl;
                    // With no chosen URL yet, prefers preview URL 1 and otherwise takes URL 2, the
                    // same precedence pickPreviewUrl uses.
                    if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(info.Info.getAudioPreview1URL())) {
                        url = info.Info.getAudioPreview1URL();
                    } else if (TextUtils.isEmpty(url)) {
                        url = info.Info.getAudioPreview2URL();
                    }

                    if (!TextUtils.isEmpty(url)) {
                        // If preparing timer was into action we should manually call onDownloadError
                        onDownloadError(url, new TimeoutException());
                    }
                }
            }
        }, 60000L);
        this.preparingTimer = timer;
    }

    /**
     * Return preview url to play, picked at random
     * if both preview urls are set
     *
     * @param source Source urls
     * @return Return url to play
     */
    protected String pickPreviewUrl(PreviewInfo source) {
        PresetInfoDTO info = source.Info;
        // When both URLs are non-empty, Math.random() below 0.5 picks URL 1 and otherwise URL 2.
        // With only URL 1 set it stays; if URL 1 is empty, URL 2 is returned even if that is empty
        // too.
        String url = info.getAudioPreview1URL();
        if (!TextUtils.isEmpty(info.getAudioPreview1URL()) && !TextUtils.isEmpty(info.getAudioPreview2URL())) {
            DebugLog.debug(TAG, String.format("Preset info with id=%d contains 2 preview URLs", info.getId()));
            if (Math.random() < 0.5) {
                url = info.getAudioPreview1URL();
            } else {
                url = info.getAudioPreview2URL();
            }
        } else if (TextUtils.isEmpty(url)) {
            url = info.getAudioPreview2URL();
        }
        DebugLog.debug(TAG, String.format("Using '%s' as preview URL for preset with id=%d", url, info.getId()));
        return url;
    }

    @Override
    protected void notifyPrepared() {
        // prepared in time, the preparing timer isn't needed anymore
        cancelPrepareTimer();
        // Computed after the timeout is cancelled, so a preview prepared in time never also
        // reports a timeout.
        playedSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000.0;
        super.notifyPrepared();
    }

    /**
     * Start preview play for specific source
     *
     * @param source Source
     */
    public synchronized void startPreview(PreviewInfo source) throws IOException {
        // Set before super.play, so the measured time includes player setup. previewUrl is cleared
        // so a timeout never reports the previous preview's URL before getDataPath sets the new
        // one.
        startTime = SystemClock.elapsedRealtime();
        previewUrl = null;
        super.play(source);
        // Armed only after play returns; if play throws IOException, no timeout is scheduled.
        schedulePrepareTimer();
    }

    @Override
    public void stop() {
        // Tracked before super.stop, because after release isPlaying is false and trackPlayback
        // would log nothing.
        trackPlayback(false);
        super.stop();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        PreviewInfo info = getSource();
        if (info != null) {
            // Completion logs with stopped "0" without checking isPlaying, since the player has
            // already finished.
            AnalyticsTracker.trackEventWithParams(
                    "preview_started",
                    AnalyticsTracker.EventParam.of("preset_id", String.valueOf(info.Info.getId())),
                    AnalyticsTracker.EventParam.of("stopped", "0"),
                    AnalyticsTracker.EventParam.of("time_05s", String.format(Locale.US, "%.1f", AppUtils.roundToStep(playedSeconds, 0.5)))
            );
        }
        super.onCompletion(player);
    }

    @Override
    protected void onDownloadError(String url, Throwable throwable) {
        // Cancelled first so a real download error and the timeout cannot both report for the same
        // preview.
        cancelPrepareTimer();
        super.onDownloadError(url, throwable);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        PreviewInfo info = getSource();
        // Only URLs of the current preset are reported, so a late error from an earlier preset's
        // download is ignored apart from the base handling.
        if (info != null && (url.equals(info.Info.getAudioPreview1URL()) || url.equals(info.Info.getAudioPreview2URL()))) {
            int code = -1;
            if (throwable instanceof TimeoutException) {
                code = -2;
            }
            final int finalCode = code;
            handler.post(() -> reportError(finalCode));

            AnalyticsTracker.trackEventWithParams("preview_failed",
                    AnalyticsTracker.EventParam.of("preset_id", String.valueOf(info.Info.getId()))
            );
        }
    }

    private void reportError(int code) {
        // Calls the base onError directly with the code as both what and extra, so listeners get
        // -1 or -2, the player is released and onStop is sent.
        super.onError(mediaPlayer, code, code);
    }

    /**
     * Stop with tracking
     */
    public void stopWithTracking() {
        // Logs stopped "1", which separates this stop path from plain stop, which logs "0".
        trackPlayback(true);
        super.stop();
    }

    private void trackPlayback(boolean stopped) {
        // Stopping always cancels the timeout, even when no event is logged.
        cancelPrepareTimer();
        PreviewInfo info = getSource();
        // Logs only while something is actually playing, so a preview stopped during preparation
        // produces no event.
        if (isPlaying() && info != null) {
            AnalyticsTracker.trackEventWithParams(
                    "preview_started",
                    AnalyticsTracker.EventParam.of("preset_id", String.valueOf(info.Info.getId())),
                    AnalyticsTracker.EventParam.of("stopped", stopped ? "1" : "0"),
                    AnalyticsTracker.EventParam.of("time_05s", String.format(Locale.US, "%.1f", AppUtils.roundToStep(playedSeconds, 0.5)))
            );
        }
    }
}
