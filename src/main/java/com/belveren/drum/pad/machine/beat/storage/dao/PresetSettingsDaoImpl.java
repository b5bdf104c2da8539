/*
 * Implements settings storage against a Room database over the `settings` table, storing booleans
 * as 1 or 0. Each write runs in its own transaction, which is rolled back if the statement throws,
 * and the keyed read returns one mapped row or null. The inherited upsertSettings relies on
 * insetSettings returning -1 when the ignore-on-conflict insert skips an existing id, which sends
 * it to updateSettings.
 */
package com.belveren.drum.pad.machine.beat.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.belveren.drum.pad.machine.beat.storage.dto.PresetSettingsDTO;

@SuppressWarnings("unchecked")
public final class PresetSettingsDaoImpl extends PresetSettingsDAO {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<PresetSettingsDTO> insertAdapter;

  /**
   * Matches rows only by id, so other field values on the passed objects do not affect which rows
   * are deleted.
   */
  private final EntityDeletionOrUpdateAdapter<PresetSettingsDTO> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<PresetSettingsDTO> updateAdapter;

  /**
   * Compiled once and shared; deleteSettingsForId binds the id, runs the statement and releases it
   * in finally.
   */
  private final SharedSQLiteStatement deleteStatement;

  public PresetSettingsDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<PresetSettingsDTO>(database) {
      @Override
      public String createQuery() {
        // OR IGNORE turns a duplicate id into a no-op, with -1 as the returned row id.
        return "INSERT OR IGNORE INTO `settings` (`id`,`downloaded`,`version`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PresetSettingsDTO value) {
        statement.bindLong(1, value.getId());
        final int _tmp;
        // downloaded is stored as an integer, 1 for true and 0 for false; getSettingForPresetId
        // maps any nonzero value back to true.
        _tmp = value.isDownloaded() ? 1 : 0;
        statement.bindLong(2, _tmp);
        statement.bindLong(3, value.getVersion());
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<PresetSettingsDTO>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `settings` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PresetSettingsDTO value) {
        statement.bindLong(1, value.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<PresetSettingsDTO>(database) {
      @Override
      public String createQuery() {
        // OR IGNORE here means that if the new id collides with another row, the update is skipped
        // and handle reports 0 rows.
        return "UPDATE OR IGNORE `settings` SET `id` = ?,`downloaded` = ?,`version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PresetSettingsDTO value) {
        statement.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.isDownloaded() ? 1 : 0;
        statement.bindLong(2, _tmp);
        statement.bindLong(3, value.getVersion());
        // The fourth slot is the WHERE key; because it is the same id as slot 1, the id itself
        // never changes.
        statement.bindLong(4, value.getId());
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM settings WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insetSettings(final PresetSettingsDTO dto) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      long _result = this.insertAdapter.insertAndReturnId(dto);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int deleteSettings(final PresetSettingsDTO... dtos) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int _total = 0;
      // Deletes every given object in one transaction and sums the affected rows. An empty array
      // returns 0, and ids with no row add 0.
      _total += this.deleteAdapter.handleMultiple(dtos);
      this.database.setTransactionSuccessful();
      return _total;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int updateSettings(final PresetSettingsDTO dto) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int _total = 0;
      _total += this.updateAdapter.handle(dto);
      this.database.setTransactionSuccessful();
      return _total;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int deleteSettingsForId(final int id) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = this.deleteStatement.acquire();
    int _argIndex = 1;
    // Bound before the transaction starts; the returned count is 0 when no row has this id.
    stmt.bindLong(_argIndex, id);
    this.database.beginTransaction();
    try {
      int _result = stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
      this.deleteStatement.release(stmt);
    }
  }

  @Override
  public PresetSettingsDTO getSettingForPresetId(final int id) {
    final String _sql = "SELECT * FROM settings WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final PresetSettingsDTO _result;
      // Only the first row is mapped; when no row has this id the method returns null, so callers
      // must check.
      if(_cursor.moveToFirst()) {
        _result = new PresetSettingsDTO();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
        _result.setDownloaded(_tmp != 0);
        _result.setVersion(_cursor.getInt(_cursorIndexOfVersion));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
