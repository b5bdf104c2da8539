package com.belveren.drum.pad.machine.beat.soundengine.soundmanager;

import java.io.IOException;

/**
 * Interface for creating sound manager
 */
public interface SoundPlayer<T> {
    /**
     * Start playing sound
     *
     * @param source path to sound
     * @throws IOException If an error occurs when setting data source.
     */
    void play(T source) throws IOException;

    /**
     * Return current playable object
     * RETURN: MAY be null if play wasn't called
     *
     * @return Playable object if playing preset
     */
    T getSource();

    /**
     * Stop playing sound
     */
    void stop();

    /**
     * Check is sound play
     *
     * @return true if plays
     */
    boolean isPlaying();

    /**
     * Check is sound preparing and not playing yet
     *
     * @return Is sound currently preparing
     */
    boolean isPaused();

    /**
     * Get current duration
     * MAY BE 0 if sound isn't playing or duration can't be detected
     *
     * @return Duration in ms
     */
    long getDuration();

    /**
     * Get current position
     * MAY BE 0 if sound isn't playing or position can't be detected
     *
     * @return Position in ms
     */
    long getPosition();

    /**
     * Add new sound listener
     *
     * @param listener Listener
     */
    void addListener(SoundListener listener);

    /**
     * Remove listener
     *
     * @param listener If listener does not exist, nothing will happen.
     */
    void removeListener(SoundListener listener);

    /**
     * Release the player; it is not used again afterwards
     */
    void release();
}
