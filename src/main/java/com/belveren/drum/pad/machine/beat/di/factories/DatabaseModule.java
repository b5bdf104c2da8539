/*
 * Builds the Room database stored in the file presets.db and registers the Migration_2_3 and
 * PresetsMigration steps for Room to apply when upgrading an older schema.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import android.content.Context;

import androidx.room.Room;

import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;
import com.belveren.drum.pad.machine.beat.storage.migration.Migration_2_3;
import com.belveren.drum.pad.machine.beat.storage.migration.PresetsMigration;

import javax.inject.Singleton;

public class DatabaseModule {

    public DatabaseModule(){}

    @Singleton
    DPMDataBase provideDatabase(final Context context) {
        // allowMainThreadQueries lets callers query on the UI thread without Room throwing
        // IllegalStateException.
        return Room.databaseBuilder(
                        context,
                        DPMDataBase.class,
                        "presets.db")
                .addMigrations(new Migration_2_3(), new PresetsMigration())
                .allowMainThreadQueries()
                .build();
    }


}
