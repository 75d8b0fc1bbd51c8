/*
 * Maps rows of the Purchase table to and from AppEntry objects on a RoomDatabase: whole-row
 * inserts and deletes, single-column updates keyed by purchase_token, and reads. Write methods
 * acquire a prepared statement, bind parameters, run it inside a transaction and release the
 * statement in finally. Read methods acquire a RoomSQLiteQuery, read a Cursor, then close the
 * cursor and release the query. Statements and adapters are built once in the constructor and
 * shared by every call on this instance. observeAll differs from the rest: it returns LiveData
 * that reruns its query when the Purchase table changes.
 */
package unnamed;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDaoImpl extends PurchaseDao {
  /**
   * Database that every statement, query and transaction in this class runs against; all adapters
   * below are bound to it at construction.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole AppEntry rows. The getter-to-column mapping is fixed in its bind method, so a new
   * column needs the SQL and bind changed together.
   */
  private final EntityInsertionAdapter<AppEntry> __insertionAdapterOfAppEntry;

  private final EntityDeletionOrUpdateAdapter<AppEntry> __deletionAdapterOfAppEntry;

  /**
   * Shared single-column UPDATE statements, each reused across calls through acquire and release.
   * The suffix picks the column: 1 jwt, 2 sku, 3 order_id, 4 purchase_time, 5 flags.
   */
  private final SharedSQLiteStatement __updateAdapterOfAppEntry_1;

  private final SharedSQLiteStatement __updateAdapterOfAppEntry_2;

  private final SharedSQLiteStatement __updateAdapterOfAppEntry_3;

  private final SharedSQLiteStatement __updateAdapterOfAppEntry_4;

  private final SharedSQLiteStatement __updateAdapterOfAppEntry_5;

  public PurchaseDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row that clashes with an existing unique or primary key replaces
    // that row instead of failing, so reinserting a known entry overwrites it.
    this.__insertionAdapterOfAppEntry = new EntityInsertionAdapter<AppEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntry value) {
        // Placeholders are 1-based and follow the column list: getName goes to purchase_token,
        // getPath to order_id and getLabel to jwt. Null strings are bound as SQL NULL through
        // bindNull instead of being passed to bindString.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getSku() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSku());
        }
        // Primitive fields bind directly with no null check; getCount is stored in flags.
        stmt.bindLong(3, value.getTimestamp());
        if (value.getPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPath());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLabel());
        }
        stmt.bindLong(6, value.getCount());
      }
    };
    // Deletes match only on purchase_token, taken from getName, and ignore the entry's other
    // fields. An entry with a null name binds NULL, which "= NULL" never matches, so nothing is
    // deleted for it.
    this.__deletionAdapterOfAppEntry = new EntityDeletionOrUpdateAdapter<AppEntry>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Purchase` WHERE `purchase_token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntry value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
      }
    };
    this.__updateAdapterOfAppEntry_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_2 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET sku=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_3 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_4 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_5 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE purchase SET flags=? WHERE purchase_token = ?";
      }
    };
  }

  /**
   * Sets sku on the row whose purchase_token matches. The value binds first and the token second,
   * following the placeholders in the SQL. A null token matches no row, so the call changes
   * nothing. Without setTransactionSuccessful, endTransaction rolls the change back, so an
   * exception from the update leaves the table untouched.
   */
  @Override
  public void updateSku(String purchaseToken, String sku) {
    __db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = __updateAdapterOfAppEntry_2.acquire();
    int _argIndex = 1;
    if (sku == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sku);
    }
    _argIndex = 2;
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally lets later calls reuse this shared statement even when the update
      // throws.
      __updateAdapterOfAppEntry_2.release(_stmt);
    }
  }

  @Override
  public List<String> getActiveJwts() {
    // Picks at most one jwt: the non-null value with the latest purchase_time among rows whose
    // flags have either of the two lowest bits set. For example, flags 2 gives 2 & 3 = 2 and
    // qualifies, while flags 4 gives 0 and is skipped. The returned list therefore has zero or one
    // element.
    final String _sql = "SELECT jwt FROM Purchase WHERE jwt IS NOT NULL AND (flags & 3) != 0 ORDER BY purchase_time DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor and null passes no cancellation signal. The finally block
    // closes the cursor and releases the query even if reading fails.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns order_id for every row, one entry per row, with no filter on NULL values and no ORDER
   * BY.
   */
  @Override
  public List<String> getOrderIds() {
    final String _sql = "SELECT order_id FROM Purchase";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts the whole list in one transaction, so either every entry is written or, if any insert
   * throws, none is.
   */
  @Override
  public void insertAll(List<AppEntry> appEntries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppEntry.insert(appEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each entry by purchase_token inside one transaction. An entry whose token is in no row
   * deletes nothing and raises no error.
   */
  @Override
  public void deleteAll(List<AppEntry> appEntries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppEntry.handleMultiple(appEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same flow as updateSku, writing order_id instead; a null orderId stores SQL NULL.
   */
  @Override
  public void updateOrderId(String purchaseToken, String orderId) {
    __db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = __updateAdapterOfAppEntry_3.acquire();
    int _argIndex = 1;
    if (orderId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderId);
    }
    _argIndex = 2;
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateAdapterOfAppEntry_3.release(_stmt);
    }
  }

  /**
   * Same flow as updateSku, writing jwt. Passing null clears the value, which also drops that row
   * from getActiveJwts results.
   */
  @Override
  public void updateJwt(String purchaseToken, String jwt) {
    __db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = __updateAdapterOfAppEntry_1.acquire();
    int _argIndex = 1;
    if (jwt == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, jwt);
    }
    _argIndex = 2;
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateAdapterOfAppEntry_1.release(_stmt);
    }
  }

  /**
   * Builds the query once and hands it to the invalidation tracker, which reruns call whenever the
   * Purchase table is written; false means the query isn't run inside a transaction. The query
   * runs only when the LiveData is observed, not when this method returns.
   */
  @Override
  public LiveData<List<AppEntry>> observeAll() {
    final String _sql = "SELECT * FROM Purchase";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Purchase"}, false, new Callable<List<AppEntry>>() {
      @Override
      public List<AppEntry> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name because SELECT * doesn't fix their order here. A
          // missing column throws instead of reading the wrong one.
          final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
          final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
          final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final List<AppEntry> _result = new ArrayList<AppEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AppEntry _item;
            final String _tmpPurchaseToken;
            _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            final String _tmpSku;
            _tmpSku = _cursor.getString(_cursorIndexOfSku);
            final long _tmpPurchaseTime;
            _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
            final String _tmpOrderId;
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
            final String _tmpJwt;
            _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
            final int _tmpFlags;
            _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
            // Argument order follows the table's column order, with purchase_time read as long and
            // flags as int.
            _item = new AppEntry(_tmpPurchaseToken,_tmpSku,_tmpPurchaseTime,_tmpOrderId,_tmpJwt,_tmpFlags);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released only when this callable is garbage collected, since the LiveData may
      // rerun call many times over its life.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same row mapping as observeAll, but run once, blocking, and returned as an array sized from
   * the cursor count. An empty table yields a zero-length array.
   */
  @Override
  public AppEntry[] getAll() {
    final String _sql = "SELECT * FROM Purchase";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
      final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
      final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final AppEntry[] _result = new AppEntry[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final AppEntry _item;
        final String _tmpPurchaseToken;
        _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
        final String _tmpSku;
        _tmpSku = _cursor.getString(_cursorIndexOfSku);
        final long _tmpPurchaseTime;
        _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
        final String _tmpOrderId;
        _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
        final String _tmpJwt;
        _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        _item = new AppEntry(_tmpPurchaseToken,_tmpSku,_tmpPurchaseTime,_tmpOrderId,_tmpJwt,_tmpFlags);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same flow as updateSku. purchaseTime is a primitive, so it is bound with bindLong and needs no
   * null branch.
   */
  @Override
  public void updatePurchaseTime(String purchaseToken, long purchaseTime) {
    __db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = __updateAdapterOfAppEntry_4.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, purchaseTime);
    _argIndex = 2;
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateAdapterOfAppEntry_4.release(_stmt);
    }
  }

  /**
   * Same flow as updateSku, overwriting all bits of flags. The new value decides whether the row
   * counts in getActiveJwts and getEarliestPurchaseTime.
   */
  @Override
  public void updateFlags(String purchaseToken, int flags) {
    __db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = __updateAdapterOfAppEntry_5.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, flags);
    _argIndex = 2;
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateAdapterOfAppEntry_5.release(_stmt);
    }
  }

  /**
   * Returns the jwt of the first matching row, or null when no row matches. It also returns null
   * when the matched jwt is NULL, so callers can't tell those two cases apart from the result. A
   * null token matches nothing and returns null.
   */
  @Override
  public String getJwt(String purchaseToken) {
    final String _sql = "SELECT jwt FROM Purchase WHERE purchase_token = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (purchaseToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, purchaseToken);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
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
  public Long getEarliestPurchaseTime() {
    // Uses the same flags filter as getActiveJwts but sorts ascending, so it yields the oldest
    // purchase_time among qualifying rows. No qualifying row gives null.
    final String _sql = "SELECT purchase_time FROM Purchase WHERE (flags & 3) != 0 ORDER BY purchase_time ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        // getLong can't report NULL, so isNull is checked first to return null rather than a
        // number.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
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
