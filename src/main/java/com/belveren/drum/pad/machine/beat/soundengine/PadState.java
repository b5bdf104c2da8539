/*
 * Holds the state of one pad: its sample source, pitch and derived playback rate, choke group,
 * durations, loop and selection flags, and a 32-slot step pattern. Changes to the pressed, paused
 * and missing-sample states are pushed outward, either to the owning SoundEngine through togglePad
 * and clearPad or to the pad's button, fetched from the engine and invalidated so it redraws.
 */
package com.belveren.drum.pad.machine.beat.soundengine;

import com.belveren.drum.pad.machine.beat.ui.PadButton;

class PadState {
    private final SoundEngine controller;
    private int sampleIndex;
    private String sampleName;
    private int sourceIndex;
    private int padIndex;
    /**
     * -1 means no playback slot is assigned; resetPlaybackSlot restores that value.
     */
    private int playbackSlot = -1;
    private boolean triggered = false;
    private short pitch = 0;
    private float rate = 1.0F;
    private boolean paused = false;
    private int chokeGroup = 0;
    /**
     * shortDuration is kept as duration / 5 in integer division by both the constructor and
     * setDuration, so the default 125 gives 25.
     */
    private int duration = 125;
    private int shortDuration;
    private boolean selected;
    private boolean looped;
    private boolean pressed;
    private byte stepCount;
    private boolean[] steps;
    private boolean sampleMissing;

    public PadState(int padIndex, SoundEngine controller) {
        this.shortDuration = this.duration / 5;
        this.selected = false;
        this.looped = false;
        this.pressed = false;
        this.stepCount = 32;
        // Starts with 32 entries to match stepCount; setSteps can replace it with an array of
        // another length.
        this.steps = new boolean[32];
        this.sampleMissing = false;
        this.controller = controller;
        this.padIndex = padIndex;
    }

    int getPadIndex() {
        return this.padIndex;
    }

    /**
     * Returns the sample index stored by setSource, while getSource returns the source number
     * stored by either setter.
     */
    int getSourceIndex() {
        return this.sampleIndex;
    }

    String getSampleName() {
        return this.sampleName;
    }

    void setSource(int source, int index) {
        this.sourceIndex = source;
        this.sampleIndex = index;
    }

    /**
     * Stores only the name, so a pad set this way keeps any sample index left by an earlier
     * setSource.
     */
    void setSourceName(int source, String name) {
        this.sourceIndex = source;
        this.sampleName = name;
    }

    int getSource() {
        return this.sourceIndex;
    }

    void clearTriggered() {
        this.triggered = false;
    }

    boolean isTriggered() {
        return this.triggered;
    }

    void setPitch(short level) {
        // Each pitch unit changes the rate by 0.1: level 5 gives 1.5, level -5 gives 0.5 and level
        // -10 gives 0.0.
        this.rate = (float) level / 10.0F + 1.0F;
        this.pitch = level;
    }

    short getPitch() {
        return this.pitch;
    }

    float getRate() {
        return this.rate;
    }

    boolean isPaused() {
        return this.paused;
    }

    void togglePaused() {
        if (this.paused) {
            this.unpause();
        } else {
            this.pause();
        }

    }

    void pause() {
        // The button is fetched before the flag changes and is redrawn even when the pad was
        // already paused.
        PadButton button = this.controller.getPadButton(this.padIndex);
        if (!this.paused) {
            this.paused = true;
        }

        if (button != null) {
            button.invalidate();
        }

    }

    void unpause() {
        PadButton button = this.controller.getPadButton(this.padIndex);
        if (this.paused) {
            this.paused = false;
        }

        if (button != null) {
            button.invalidate();
        }

    }

    void setChokeGroup(int chokeGroup) {
        this.chokeGroup = chokeGroup;
    }

    int getChokeGroup() {
        return this.chokeGroup;
    }

    int getPlaybackSlot() {
        return this.playbackSlot;
    }

    void setPlaybackSlot(int playbackSlot) {
        this.playbackSlot = playbackSlot;
    }

    void resetPlaybackSlot() {
        this.playbackSlot = -1;
    }

    void setDuration(int duration) {
        this.duration = duration;
        this.shortDuration = this.duration / 5;
    }

    int getShortDuration() {
        return this.shortDuration;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isSelected() {
        return this.selected;
    }

    boolean isSelectedNow() {
        return this.selected;
    }

    void setLooped(boolean looped) {
        this.looped = looped;
    }

    boolean isLooped() {
        return this.looped;
    }

    byte getStepCount() {
        return this.stepCount;
    }

    boolean isStepsEmpty() {
        // Checks only the first stepCount slots, whereas clearSteps clears the whole array.
        for (int index = 0; index < this.stepCount; ++index) {
            if (this.steps[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the live array, so writes by the caller change this pad's pattern directly.
     */
    boolean[] getSteps() {
        return this.steps;
    }

    void setSteps(boolean[] steps) {
        // Keeps the given array itself, not a copy.
        this.steps = steps;
    }

    void clearSteps() {
        for (int index = 0; index < this.steps.length; ++index) {
            this.steps[index] = false;
        }

    }

    void setStep(int index, boolean value) {
        this.steps[index] = value;
    }

    void setPressed(boolean pressed) {
        // Acts only on a real change, so repeated presses or releases do not call the engine
        // again.
        if (this.pressed != pressed) {
            this.pressed = pressed;
            if (pressed) {
                this.controller.togglePad(this.padIndex);
            } else {
                this.controller.clearPad(this.padIndex);
            }
        }

    }

    boolean isPressed() {
        return this.pressed;
    }

    boolean isSampleMissing() {
        return this.sampleMissing;
    }

    void setSampleMissing(boolean sampleMissing) {
        this.sampleMissing = sampleMissing;
        // With no button only the flag changes; otherwise the label becomes <no sample> when
        // missing or null when not, and the button is redrawn.
        PadButton button = this.controller.getPadButton(this.padIndex);
        if (button != null) {
            if (sampleMissing) {
                button.setSampleName("<no sample>");
            } else {
                button.setSampleName(null);
            }

            button.invalidate();
        }

    }
}
