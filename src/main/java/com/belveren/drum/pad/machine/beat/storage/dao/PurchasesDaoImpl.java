/*
 * Implements purchase storage against a Room database over the `purchases` table. Id, JSON data
 * and signature map to text columns, and the processed flag maps to 1 or 0. Writes each run in
 * their own transaction, the single-order lookup reads through a cursor on the calling thread, and
 * the unprocessed query is deferred into an RxJava Maybe that hits the database only when
 * subscribed. The parent's upsert relies on insert returning -1 for an existing order id to switch
 * to update.
 */
package com.belveren.drum.pad.machine.beat.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.belveren.drum.pad.machine.beat.storage.dto.PurchasesDTO;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class PurchasesDaoImpl extends PurchasesDAO {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<PurchasesDTO> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<PurchasesDTO> deleteAdapter;

  private final EntityDeletionOrUpdateAdapter<PurchasesDTO> updateAdapter;

  public PurchasesDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<PurchasesDTO>(database) {
      @Override
      public String createQuery() {
        // OR IGNORE leaves an existing order untouched and makes insertAndReturnId return -1.
        return "INSERT OR IGNORE INTO `purchases` (`order_id`,`order_data`,`order_signature`,`processed`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PurchasesDTO value) {
        // Each nullable string is bound as SQL NULL when absent, because bindString rejects a null
        // value.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getJsonData() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getJsonData());
        }
        if (value.getSignature() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getSignature());
        }
        final int _tmp;
        // processed is stored as 1 for true and 0 for false, matching the processed = 0 filter in
        // getUnprocessedPurchases.
        _tmp = value.isProcessed() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<PurchasesDTO>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `purchases` WHERE `order_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PurchasesDTO value) {
        // A null id binds NULL, and `order_id = NULL` matches nothing in SQL, so such a delete
        // removes no rows.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<PurchasesDTO>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means an update whose id collides with another order deletes that other row
        // instead of failing.
        return "UPDATE OR REPLACE `purchases` SET `order_id` = ?,`order_data` = ?,`order_signature` = ?,`processed` = ? WHERE `order_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PurchasesDTO value) {
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getId());
        }
        if (value.getJsonData() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getJsonData());
        }
        if (value.getSignature() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getSignature());
        }
        final int _tmp;
        _tmp = value.isProcessed() ? 1 : 0;
        statement.bindLong(4, _tmp);
        // Slot 5 is the WHERE key and holds the same id as slot 1, so the order is located and
        // rewritten under its own id.
        if (value.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getId());
        }
      }
    };
  }

  @Override
  public long insert(final PurchasesDTO dto) {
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
  public int delete(final PurchasesDTO... dtos) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int _total = 0;
      // All given purchases are deleted in one transaction and the affected counts are summed; an
      // empty array returns 0.
      _total += this.deleteAdapter.handleMultiple(dtos);
      this.database.setTransactionSuccessful();
      return _total;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int update(final PurchasesDTO dto) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      int _total = 0;
      // Returns 1 when the order exists and 0 when no row has this id.
      _total += this.updateAdapter.handle(dto);
      this.database.setTransactionSuccessful();
      return _total;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public Maybe<List<PurchasesDTO>> getUnprocessedPurchases() {
    final String _sql = "SELECT * FROM `purchases` WHERE processed = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable runs the query only on subscription. The list is never null, so the Maybe
    // always emits a value, possibly an empty list, rather than completing empty.
    return Maybe.fromCallable(new Callable<List<PurchasesDTO>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<PurchasesDTO> call() throws Exception {
        final Cursor _cursor = DBUtil.query(PurchasesDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "order_data");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "order_signature");
          final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
          final List<PurchasesDTO> _result = new ArrayList<PurchasesDTO>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PurchasesDTO _item;
            _item = new PurchasesDTO();
            _item.setId(_cursor.getString(_cursorIndexOfId));
            _item.setJsonData(_cursor.getString(_cursorIndexOfJsonData));
            _item.setSignature(_cursor.getString(_cursorIndexOfSignature));
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfProcessed);
            // Any nonzero stored value is read back as processed = true.
            _item.setProcessed(_tmp != 0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public PurchasesDTO queryPurchase(final String orderId) {
    final String _sql = "SELECT * FROM `purchases` WHERE order_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null orderId binds NULL; because `= NULL` never matches in SQL, the method then returns
    // null.
    if (orderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderId);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "order_data");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "order_signature");
      final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
      final PurchasesDTO _result;
      // Only the first matching row is mapped; no match returns null.
      if(_cursor.moveToFirst()) {
        _result = new PurchasesDTO();
        _result.setId(_cursor.getString(_cursorIndexOfId));
        _result.setJsonData(_cursor.getString(_cursorIndexOfJsonData));
        _result.setSignature(_cursor.getString(_cursorIndexOfSignature));
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfProcessed);
        _result.setProcessed(_tmp != 0);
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
