package com.belveren.drum.pad.machine.beat.storage.dto;

import java.io.File;

/**
 * One recording in the records folder: its file (path, name without the extension, extension),
 * date, duration in ms, and the playback state the records list shows (progress in ms, playing).
 * Two entries for the same file are equal, so a playing record is found again after the list is
 * reloaded.
 */
public class RecordInfoDTO {

    private String path;
    private String name;
    private String ext;
    private long date;
    private long duration;
    private long progress;
    private boolean playing;

    public static RecordInfoDTO fromFile(File file, long duration) {
        final RecordInfoDTO dto = new RecordInfoDTO();
        final String fileName = file.getName();
        final int dot = fileName.lastIndexOf('.');
        dto.path = file.getAbsolutePath();
        dto.name = dot > 0 ? fileName.substring(0, dot) : fileName;
        dto.ext = dot > 0 ? fileName.substring(dot + 1) : "";
        dto.date = file.lastModified();
        dto.duration = duration;
        return dto;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getExt() {
        return ext;
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecordInfoDTO && path != null && path.equals(((RecordInfoDTO) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
