package com.belveren.drum.pad.machine.beat.storage.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 4 keeps the version of each downloaded preset (rows stored before count as version 1,
 * the default version of a preset) and adds the purchases kept until the server has them.
 */
public class PresetsMigration extends Migration {

    public PresetsMigration() {
        super(3, 4);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `settings` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 1");
        database.execSQL("CREATE TABLE IF NOT EXISTS `purchases` (`order_id` TEXT NOT NULL, `order_data` TEXT, "
                + "`order_signature` TEXT, `processed` INTEGER NOT NULL, PRIMARY KEY(`order_id`))");
    }
}
