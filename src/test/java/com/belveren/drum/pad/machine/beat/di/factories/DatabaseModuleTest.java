/*
 * Opens the app database through DatabaseModule.provideDatabase and drives its three DAOs:
 * beat-school stats keep the last and best accuracy, preset settings are replaced on upsert, and
 * purchases stay listed until marked processed. The second test first writes a version-2 file by
 * hand under the name the module opens, then checks the module upgrades it without losing its
 * rows.
 */
package com.belveren.drum.pad.machine.beat.di.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.belveren.drum.pad.machine.beat.storage.DPMDataBase;
import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetSettingsDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.PurchasesDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void daosUpsertKeepBestResultAndTrackUnprocessedPurchases() {
        DPMDataBase db = new DatabaseModule().provideDatabase(context);

        // Same key (7, 1) twice: last becomes the newer 0.4 while best stays 0.9.
        db.stats().upsert(new BeatSchoolStatsDTO(7, 1, 0.9));
        db.stats().upsert(new BeatSchoolStatsDTO(7, 1, 0.4));
        BeatSchoolStatsDTO stats = db.stats().queryStats(7, 1);
        assertEquals(0.4, stats.getLast(), 1e-9);
        assertEquals(0.9, stats.getBest(), 1e-9);
        // A key never stored returns null.
        assertNull(db.stats().queryStats(7, 2));

        PresetSettingsDTO settings = new PresetSettingsDTO();
        settings.setId(142);
        settings.setDownloaded(true);
        settings.setVersion(2);
        db.presetSettings().upsertSettings(settings);
        settings.setDownloaded(false);
        // Same id upserted again replaces the row: downloaded now false, version still 2.
        db.presetSettings().upsertSettings(settings);
        assertFalse(db.presetSettings().getSettingForPresetId(142).isDownloaded());
        assertEquals(2, db.presetSettings().getSettingForPresetId(142).getVersion());

        PurchasesDTO purchase = new PurchasesDTO();
        purchase.setId("GPA.1");
        purchase.setJsonData("{}");
        // A new purchase starts unprocessed, so the query lists it.
        db.purchases().upsert(purchase);
        assertEquals(1, db.purchases().getUnprocessedPurchases().blockingGet().size());
        purchase.setProcessed(true);
        // Upserting the same id with processed set drops it from the unprocessed list, while
        // queryPurchase still finds it.
        db.purchases().upsert(purchase);
        List<PurchasesDTO> left = db.purchases().getUnprocessedPurchases().blockingGet();
        assertTrue(left.isEmpty());
        assertTrue(db.purchases().queryPurchase("GPA.1").isProcessed());
        db.close();
    }

    @Test
    public void version2FileIsMigratedKeepingDownloadedPresets() {
        // presets.db is the file the module opens, so this older file is what it finds; it holds
        // only a settings table with id and downloaded, at version 2.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("presets.db"), null);
        old.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`id` INTEGER NOT NULL, `downloaded` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        old.execSQL("INSERT INTO settings (id, downloaded) VALUES (87, 1)");
        old.setVersion(2);
        old.close();

        DPMDataBase db = new DatabaseModule().provideDatabase(context);
        PresetSettingsDTO settings = db.presetSettings().getSettingForPresetId(87);
        // The downloaded row survives, its version reads 1, and the stats and purchases tables
        // work and start empty.
        assertTrue(settings.isDownloaded());
        assertEquals(1, settings.getVersion());
        db.stats().upsert(new BeatSchoolStatsDTO(87, 1, 0.5));
        assertEquals(0.5, db.stats().queryStats(87, 1).getBest(), 1e-9);
        assertTrue(db.purchases().getUnprocessedPurchases().blockingGet().isEmpty());
        db.close();
    }
}
