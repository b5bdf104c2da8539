/*
 * Implements score storage against a Room database over the `stats` table, turning each abstract
 * operation into a prepared SQL statement. Inserts, updates and the delete-all each run in their
 * own transaction. The keyed lookup reads directly through a cursor, and the full-table query is
 * wrapped in LiveData that re-runs when the table changes. The inherited upsert calls insert, the
 * keyed lookup and update in that order, so insert returning -1 for an ignored row is what routes
 * it to the update path.
 */
package com.belveren.drum.pad.machine.beat.storage.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.belveren.drum.pad.machine.beat.storage.dto.BeatSchoolStatsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class BeatSchoolStatsDaoImpl extends BeatSchoolStatsDAO {
  /**
   * Shared by every adapter, statement and query; all transactions begin and end on it.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<BeatSchoolStatsDTO> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<BeatSchoolStatsDTO> updateAdapter;

  /**
   * Reusable compiled DELETE; each acquire must be paired with a release so the statement can be
   * handed out again.
   */
  private final SharedSQLiteStatement clearStatement;

  public BeatSchoolStatsDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<BeatSchoolStatsDTO>(database) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a conflicting row a no-op, and insertAndReturnId then yields -1, which
        // upsert tests with result < 0.
        return "INSERT OR IGNORE INTO `stats` (`presetId`,`lessonId`,`last`,`best`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BeatSchoolStatsDTO value) {
        statement.bindLong(1, value.getPresetId());
        statement.bindLong(2, value.getLessonId());
        statement.bindDouble(3, value.getLast());
        statement.bindDouble(4, value.getBest());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<BeatSchoolStatsDTO>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means an update whose key collides with another row deletes that row rather
        // than failing.
        return "UPDATE OR REPLACE `stats` SET `presetId` = ?,`lessonId` = ?,`last` = ?,`best` = ? WHERE `presetId` = ? AND `lessonId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BeatSchoolStatsDTO value) {
        statement.bindLong(1, value.getPresetId());
        statement.bindLong(2, value.getLessonId());
        statement.bindDouble(3, value.getLast());
        statement.bindDouble(4, value.getBest());
        // Slots 5 and 6 feed the WHERE clause with the same key, so the row is matched by its
        // current presetId and lessonId.
        statement.bindLong(5, value.getPresetId());
        statement.bindLong(6, value.getLessonId());
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `stats`";
        return _query;
      }
    };
  }

  @Override
  public long insert(final BeatSchoolStatsDTO dto) {
    // Fails fast if called inside a suspending transaction. endTransaction in finally rolls back
    // whenever setTransactionSuccessful was not reached.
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
  public int update(final BeatSchoolStatsDTO dto) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows changed, which is 0 when no row has this presetId and
      // lessonId.
      _total += this.updateAdapter.handle(dto);
      this.database.setTransactionSuccessful();
      return _total;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int clear() {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = this.clearStatement.acquire();
    this.database.beginTransaction();
    try {
      // Returns how many rows were removed, which is 0 on an empty table.
      int _result = stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
      // The statement goes back to the shared pool even when the delete throws.
      this.clearStatement.release(stmt);
    }
  }

  @Override
  public BeatSchoolStatsDTO queryStats(final int presetId, final int lessonId) {
    final String _sql = "SELECT * FROM `stats` WHERE presetId = ? AND lessonId = ?";
    // Acquired from a pool sized for two arguments and released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, presetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, lessonId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      // Column positions are looked up by name, so the mapping does not depend on the table's
      // column order; a missing column throws.
      final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
      final int _cursorIndexOfLessonId = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonId");
      final int _cursorIndexOfLast = CursorUtil.getColumnIndexOrThrow(_cursor, "last");
      final int _cursorIndexOfBest = CursorUtil.getColumnIndexOrThrow(_cursor, "best");
      final BeatSchoolStatsDTO _result;
      // Only the first row is read; with no match the method returns null, which upsert treats as
      // having no previous best.
      if(_cursor.moveToFirst()) {
        _result = new BeatSchoolStatsDTO();
        _result.setPresetId(_cursor.getInt(_cursorIndexOfPresetId));
        _result.setLessonId(_cursor.getInt(_cursorIndexOfLessonId));
        _result.setLast(_cursor.getDouble(_cursorIndexOfLast));
        _result.setBest(_cursor.getDouble(_cursorIndexOfBest));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<BeatSchoolStatsDTO>> queryStats() {
    final String _sql = "SELECT * FROM `stats`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData runs call() on a background thread when observed, and again each time a write
    // invalidates the `stats` table. Observers therefore see inserts, updates and clears without
    // polling.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"stats"}, false, new Callable<List<BeatSchoolStatsDTO>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<BeatSchoolStatsDTO> call() throws Exception {
        final Cursor _cursor = DBUtil.query(BeatSchoolStatsDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
          final int _cursorIndexOfLessonId = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonId");
          final int _cursorIndexOfLast = CursorUtil.getColumnIndexOrThrow(_cursor, "last");
          final int _cursorIndexOfBest = CursorUtil.getColumnIndexOrThrow(_cursor, "best");
          // Pre-sized to the row count; an empty table yields an empty list rather than null.
          final List<BeatSchoolStatsDTO> _result = new ArrayList<BeatSchoolStatsDTO>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BeatSchoolStatsDTO _item;
            _item = new BeatSchoolStatsDTO();
            _item.setPresetId(_cursor.getInt(_cursorIndexOfPresetId));
            _item.setLessonId(_cursor.getInt(_cursorIndexOfLessonId));
            _item.setLast(_cursor.getDouble(_cursorIndexOfLast));
            _item.setBest(_cursor.getDouble(_cursorIndexOfBest));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
