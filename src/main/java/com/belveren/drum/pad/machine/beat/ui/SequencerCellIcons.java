/*
 * Maps a byte index and a paused flag to a drawable resource id from three parallel five-entry
 * tables. getIcon picks the paused or the normal table, and getBeatIcon always uses the beat
 * table.
 */
package com.belveren.drum.pad.machine.beat.ui;

import com.belveren.drum.pad.machine.beat.R;

public class SequencerCellIcons {

    private static int[] icons = {
            R.drawable.pad_sequencer_blue,
            R.drawable.pad_sequencer_purple,
            R.drawable.pad_sequencer_green,
            R.drawable.pad_sequencer_yellow,
            R.drawable.pad_sequencer_red,
    };

    private static int[] pausedIcons = {
            R.drawable.pad_sequencer_paused_blue,
            R.drawable.pad_sequencer_paused_purple,
            R.drawable.pad_sequencer_paused_green,
            R.drawable.pad_sequencer_paused_yellow,
            R.drawable.pad_sequencer_paused_red,
    };

    private static int[] beatIcons = {
            R.drawable.pad_sequencer_beat_blue,
            R.drawable.pad_sequencer_beat_purple,
            R.drawable.pad_sequencer_beat_green,
            R.drawable.pad_sequencer_beat_yellow,
            R.drawable.pad_sequencer_beat_red,
    };

    byte index = 0;
    boolean paused = false;

    public void setIndex(byte i) {
        // Negative values become 0, so only indexes that are too large can still fall outside the
        // tables.
        index = i < 0 ? 0 : i;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getIcon() {
        // An index past the end falls back to entry 0: index 7 with paused set returns
        // pausedIcons[0].
        return (icons.length > index ? (paused ? pausedIcons[index] : icons[index]) : (paused ? pausedIcons[0] : icons[0]));
    }

    public int getBeatIcon() {
        return (beatIcons.length > index ? beatIcons[index] : beatIcons[0]);
    }

}
