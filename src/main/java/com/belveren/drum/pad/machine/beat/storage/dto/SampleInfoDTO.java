package com.belveren.drum.pad.machine.beat.storage.dto;

import java.io.Serializable;

/**
 * One pad of a preset as the preset list describes it (the same keys SoundKit.toJson writes):
 * sample file, pad colour name, stop-on-release flag (1 = stop), loop flag and choke group.
 */
public class SampleInfoDTO implements Serializable {

    private String filename;
    private String color;
    private int stopOnRelease;
    private boolean looped;
    private int choke;

    public String getFilename() {
        return filename;
    }

    public String getColor() {
        return color;
    }

    public int getStopOnRelease() {
        return stopOnRelease;
    }

    public boolean isLooped() {
        return looped;
    }

    public int getChoke() {
        return choke;
    }
}
