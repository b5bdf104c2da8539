package com.belveren.drum.pad.machine.beat.storage.dto;

/**
 * A pack in "My music": preset id and title, when it was last opened, whether its files are on the
 * device, and their size in bytes.
 */
public class MyMusicDTO {

    private final int id;
    private final String title;
    private final long date;
    private final boolean downloaded;
    private final long size;

    public MyMusicDTO(int id, String title, long date, boolean downloaded, long size) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.downloaded = downloaded;
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getDate() {
        return date;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public long getSize() {
        return size;
    }
}
