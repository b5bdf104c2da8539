package com.belveren.drum.pad.machine.beat.storage.dto;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Row of the settings table: whether a preset's pack is on the device, and which version of it.
 */
@Entity(tableName = "settings")
public class PresetSettingsDTO {

    @PrimaryKey
    private int id;
    private boolean downloaded;
    private int version;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "PresetSettingsDTO{id=" + id + ", downloaded=" + downloaded + ", version=" + version + '}';
    }
}
