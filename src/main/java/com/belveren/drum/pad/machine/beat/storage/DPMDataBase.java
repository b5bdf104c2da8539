/*
 * Room database class that builds each of its three DAO objects on first request and returns that
 * same object afterwards. All three accessors synchronize on the database object, so threads
 * racing on a first call still get one shared DAO. It is declared at schema version 4, and Room
 * needs that number raised whenever an entity's columns change.
 */
package com.belveren.drum.pad.machine.beat.storage;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.belveren.drum.pad.machine.beat.storage.dao.BeatSchoolStatsDAO;
import com.belveren.drum.pad.machine.beat.storage.dao.BeatSchoolStatsDaoImpl;
import com.belveren.drum.pad.machine.beat.storage.dao.PresetSettingsDAO;
import com.belveren.drum.pad.machine.beat.storage.dao.PresetSettingsDaoImpl;
import com.belveren.drum.pad.machine.beat.storage.dao.PurchasesDAO;
import com.belveren.drum.pad.machine.beat.storage.dao.PurchasesDaoImpl;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetSettingsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PurchasesDTO;

/**
 * The app's database "presets.db": download state of presets (settings), beat-school results
 * (stats) and purchases waiting for the server (purchases). Room generates the schema side
 * (DPMDataBase_Impl); the DAOs are the hand-written ones in storage.dao.
 */
@Database(entities = {PresetSettingsDTO.class, BeatSchoolStatsDTO.class, PurchasesDTO.class},
        version = 4, exportSchema = false)
public abstract class DPMDataBase extends RoomDatabase {

    // These fields stay null until their accessor first runs, so read them only through the
    // accessors.
    private PresetSettingsDAO presetSettings;
    private BeatSchoolStatsDAO stats;
    private PurchasesDAO purchases;

    public synchronized PresetSettingsDAO presetSettings() {
        if (presetSettings == null) {
            // The DAO is built around this database instance, which it keeps for the life of the
            // database.
            presetSettings = new PresetSettingsDaoImpl(this);
        }
        return presetSettings;
    }

    public synchronized BeatSchoolStatsDAO stats() {
        if (stats == null) {
            stats = new BeatSchoolStatsDaoImpl(this);
        }
        return stats;
    }

    public synchronized PurchasesDAO purchases() {
        if (purchases == null) {
            purchases = new PurchasesDaoImpl(this);
        }
        return purchases;
    }
}
