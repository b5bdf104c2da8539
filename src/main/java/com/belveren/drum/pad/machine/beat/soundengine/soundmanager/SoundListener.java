package com.belveren.drum.pad.machine.beat.soundengine.soundmanager;

/**
 * External sound listener
 */
public interface SoundListener {
    /**
     * Called when start async prepare
     */
    void onStart();

    /**
     * Called when player completed playing
     */
    void onCompletion();

    /**
     * Called when player prepared
     */
    void onPrepared();

    /**
     * Called when player was stopped or an error occurred
     */
    void onStop();

    /**
     * Called when something going error
     *
     * @param errorCode Code of error @Media.Player.MEDIA_ERROR_*
     */
    void onError(int errorCode);

    /**
     * Called when play progress
     *
     * @param pos      Current position
     * @param duration Total duration
     */
    void onProgress(long pos, long duration);
}
