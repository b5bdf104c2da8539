/*
 * Keeps one Android MediaPlayer at a time and passes its lifecycle on to a set of SoundListener
 * objects. Each play tears down the previous player through release and builds a new one. It
 * resolves the source to a path through the subclass hooks getDataPath and then toPlayablePath,
 * sends onStart and prepares asynchronously; onPrepared then starts playback. While a sound is
 * live, a timer polls position and duration every 500 ms and forwards them as progress. The
 * mediaPlayer, progressTimer and preparing fields are touched by the synchronized play and release
 * path, the MediaPlayer callbacks and the timer thread, so readers copy mediaPlayer into a local
 * before testing it.
 */
package com.belveren.drum.pad.machine.beat.soundengine.soundmanager;

import android.media.MediaPlayer;

import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registers itself as every MediaPlayer callback, so subclasses change behaviour by overriding
 * these callbacks or the notify methods rather than installing their own listeners.
 */
abstract public class BaseSoundManager<T> implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SoundPlayer<T> {
    protected static final String TAG = BaseSoundManager.class.getSimpleName();
    MediaPlayer mediaPlayer;
    /**
     * A set, so adding the same listener twice has no effect, and copy-on-write, so the notify
     * loops iterate a snapshot and a listener may add or remove listeners during a callback.
     */
    CopyOnWriteArraySet<SoundListener> listeners = new CopyOnWriteArraySet<>();
    Timer progressTimer;
    T source;
    /**
     * True from just before prepareAsync until onPrepared or release; isPaused reads it, and
     * release uses it to send onStop for a sound that never started.
     */
    private boolean preparing;

    @Override
    public synchronized void play(final T source) throws IOException {
        this.source = source;
        DebugLog.verbose(TAG, "Starting sound");
        // Stops and frees the previous player and its progress timer first, so at most one player
        // exists and listeners get onStop for the old sound if it was playing or preparing.
        release();
        DebugLog.debug(TAG, "Creating new MediaPlayer");
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        String path = toPlayablePath(getDataPath(source));
        DebugLog.debug(TAG, String.format("Data path is: %s", path));
        this.mediaPlayer.setDataSource(path);
        // Sent before prepareAsync, so listeners always see onStart before onPrepared for the same
        // sound.
        notifyStart();
        this.preparing = true;
        DebugLog.debug(TAG, "Starting prepare video");
        this.mediaPlayer.prepareAsync();
        DebugLog.debug(TAG, "Creating new timer");
        this.progressTimer = new Timer();
        // Delay 0 and period 500 ms give a first tick immediately, then one every half second on
        // the Timer's own thread, so onProgress reaches listeners off the main thread and only
        // while the player reports isPlaying.
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                DebugLog.debug(TAG, "TimerTask called");
                MediaPlayer player = BaseSoundManager.this.mediaPlayer;
                try {
                    if (player != null && player.isPlaying()) {
                        int currentPos = player.getCurrentPosition();
                        int duration = player.getDuration();
                        DebugLog.debug(TAG, String.format("MediaPlayer position %d of %d", currentPos, duration));
                        notifyProgress(currentPos, duration);
                    }
                } catch (Exception ex) {
                    DebugLog.errorWithThrowable(TAG, String.format("Can't notify progress due reason: %s", ex.getMessage()), ex);
                }
            }
        }, 0, 500L);
    }

    public T getSource() {
        return source;
    }

    @Override
    public void stop() {
        DebugLog.debug(TAG, "Stop sound called");
        release();
    }

    public boolean isPlaying() {
        MediaPlayer player = this.mediaPlayer;
        return player != null && player.isPlaying();
    }

    public boolean isPaused() {
        MediaPlayer player = this.mediaPlayer;
        // True only during asynchronous preparation; once onPrepared clears preparing, a player
        // that exists but is not playing reports false here.
        return player != null && !player.isPlaying() && preparing;
    }

    public long getDuration() {
        long result = 0;
        try {
            MediaPlayer player = this.mediaPlayer;
            // Yields 0 when nothing is playing, clamps negative values to 0 and swallows
            // exceptions such as IllegalStateException from a player in the wrong state, so
            // callers always get a non-negative number.
            long value = (player != null && player.isPlaying()) ?
                    player.getDuration() : 0;
            if (value >= 0) {
                result = value;
            }
        } catch (Exception ignored) { }

        return result;
    }

    public long getPosition() {
        long result = 0;
        try {
            MediaPlayer player = this.mediaPlayer;
            // Same rules as getDuration: 0 when idle, negative values clamped and exceptions
            // swallowed.
            long value = (player != null && player.isPlaying()) ? player.getCurrentPosition() : 0;
            if (value >= 0) {
                result = value;
            }
        } catch (Exception ignored) { }

        return result;
    }

    @Override
    public void addListener(SoundListener listener) {
        if (this.listeners.add(listener)) {
            DebugLog.debug(TAG, String.format("New listener added: %s", listener.toString()));
        } else {
            DebugLog.debug(TAG, String.format("Listener %s already added", listener.toString()));
        }
    }

    @Override
    public void removeListener(SoundListener listener) {
        if (this.listeners.remove(listener)) {
            DebugLog.debug(TAG, String.format("Listener %s removed", listener.toString()));
        } else {
            DebugLog.debug(TAG, String.format("Can't remove listener %s, not in listeners", listener.toString()));
        }
    }

    protected abstract String getDataPath(final T source);

    /**
     * The timer is cancelled before the player is touched, so no progress tick reads a player
     * being released. onStop is sent once if the player was playing and again if it was still
     * preparing. The field is nulled after release, so later reads see no player.
     */
    public synchronized void release() {
        cancelProgressTimer();
        DebugLog.debug(TAG, "Releasing MediaPlayer");
        if (this.mediaPlayer != null) {
            DebugLog.debug(TAG, "MediaPlayer exist");
            if (this.mediaPlayer.isPlaying()) {
                DebugLog.debug(TAG, "MediaPlayer is playing, stopping it");
                this.mediaPlayer.stop();
                notifyStop();
            }

            if (preparing) {
                DebugLog.debug(TAG, "MediaPlayer is preparing, cancel it");
                notifyStop();
            }

            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        preparing = false;
    }

    protected void cancelProgressTimer() {
        DebugLog.debug(TAG, "Releasing timer");
        // The field is nulled before cancelling, so a concurrent second call finds null and does
        // nothing.
        Timer timer = this.progressTimer;
        this.progressTimer = null;
        if (timer != null) {
            DebugLog.debug(TAG, "Timer exist, cancelling tasks");
            timer.cancel();
            timer.purge();
        }
    }

    //
    // Listener calls
    //

    protected void notifyStart() {
        // Each listener call is wrapped on its own, so an exception from one listener is dropped
        // and the rest are still notified; the other notify methods follow the same pattern.
        for (SoundListener listener : this.listeners) {
            try {
                listener.onStart();
            } catch (Exception ignored) { }
        }
    }

    protected void notifyCompletion() {
        for (SoundListener listener : this.listeners) {
            try {
                listener.onCompletion();
            } catch (Exception ignored) { }
        }
    }

    protected void notifyStop() {
        for (SoundListener listener : this.listeners) {
            try {
                listener.onStop();
            } catch (Exception ignored) { }
        }
    }

    protected void notifyPrepared() {
        for (SoundListener listener : this.listeners) {
            try {
                listener.onPrepared();
            } catch (Exception ignored) { }
        }
    }

    protected void notifyError(int code) {
        for (SoundListener listener : this.listeners) {
            try {
                listener.onError(code);
            } catch (Exception ignored) { }
        }
    }

    protected void notifyProgress(long pos, long duration) {
        for (SoundListener listener : this.listeners) {
            try {
                listener.onProgress(pos, duration);
            } catch (Exception ignored) { }
        }
    }

    //
    // MediaPlayer listeners
    //
    @Override
    public void onCompletion(MediaPlayer mp) {
        DebugLog.debug(TAG, "MediaPlayer complete playing");
        // Only the timer stops here; the finished player stays allocated, so isPlaying turns false
        // but the player is freed only on the next play, stop or release.
        cancelProgressTimer();
        notifyCompletion();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        DebugLog.debug(TAG, "MediaPlayer is prepared");
        // Cleared before start so isPaused stops reporting true once preparation has finished.
        preparing = false;
        notifyPrepared();
        // and start it
        DebugLog.debug(TAG, "Starting play");
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.debug(TAG, String.format("MediaPlayer send error: %d", what));
        // The error code is sent first, then release (which may itself send onStop if preparation
        // was under way), then onStop again. Returning true marks the error as handled, so
        // MediaPlayer does not follow it with onCompletion.
        notifyError(what);
        release();
        notifyStop();
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        DebugLog.debug(TAG, String.format("MediaPlayer bufer updates: %d", percent));
    }

    /**
     * Called when mediaplayer needs callable audio by path
     * If uri can't be played by direct call to mediaPlayer.setDataSource(uri)
     * please override this method
     *
     * @param rawUri Raw uri to find correct one to play
     * @return Corrected Uri to play
     */
    protected String toPlayablePath(String rawUri) {
        // Identity by default; CachedSoundManager overrides it to substitute a cache proxy URL.
        return rawUri;
    }
}
