package unnamed;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RANwKaJzpH5ryVWcyKhpbA7fHTh;
import androidx.room.b6RbWitLZ0h2TW3UXniKVt;
import androidx.room.bF3dj5CYLGXRUI7ge1Nzwc2SEEkk;
import androidx.room.lRbgxE0ImV1JwN7Mbu51RhP;
import androidx.room.qUKJYEEd8yVrnALjS3fk0NY;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for the Purchase table, one row per purchase_token. Every write runs inside a
 * transaction, and each read releases its cursor and query in a finally block, so nothing is
 * leaked when a step throws.
 */
public final class PurchaseDaoImpl extends PurchaseDao {
  private final RANwKaJzpH5ryVWcyKhpbA7fHTh __db;

  private final b6RbWitLZ0h2TW3UXniKVt<AppEntry> __insertionAdapterOfAppEntry;

  private final lRbgxE0ImV1JwN7Mbu51RhP<AppEntry> __deletionAdapterOfAppEntry;

  private final qUKJYEEd8yVrnALjS3fk0NY __updateAdapterOfAppEntry_1;

  private final qUKJYEEd8yVrnALjS3fk0NY __updateAdapterOfAppEntry_2;

  private final qUKJYEEd8yVrnALjS3fk0NY __updateAdapterOfAppEntry_3;

  private final qUKJYEEd8yVrnALjS3fk0NY __updateAdapterOfAppEntry_4;

  private final qUKJYEEd8yVrnALjS3fk0NY __updateAdapterOfAppEntry_5;

  public PurchaseDaoImpl(RANwKaJzpH5ryVWcyKhpbA7fHTh __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppEntry = new b6RbWitLZ0h2TW3UXniKVt<AppEntry>(__db) {
      @Override
      public String EIliJaTVKdfsdU2VTsLgJ() {
        // Because of INSERT OR REPLACE, inserting an entry whose purchase_token already exists
        // overwrites every column of that row. Bind positions 1 to 6 must stay in the order of
        // this column list.
        return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void KcAGcNJRT1Rd9D(SqlStatement stmt, AppEntry value) {
        // getName supplies purchase_token, getPath supplies order_id, getLabel supplies jwt and
        // getCount supplies flags. Reordering these binds silently stores values in the wrong
        // columns.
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
    this.__deletionAdapterOfAppEntry = new lRbgxE0ImV1JwN7Mbu51RhP<AppEntry>(__db) {
      @Override
      public String EIliJaTVKdfsdU2VTsLgJ() {
        // Rows are deleted by purchase_token alone, so the other fields of each passed entry are
        // ignored.
        return "DELETE FROM `Purchase` WHERE `purchase_token` = ?";
      }

      @Override
      public void KcAGcNJRT1Rd9D(SqlStatement stmt, AppEntry value) {
        // A null name binds NULL, and "= NULL" matches no row in SQL, so that entry deletes
        // nothing.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
      }
    };
    this.__updateAdapterOfAppEntry_1 = new qUKJYEEd8yVrnALjS3fk0NY(__db) {
      @Override
      public String EIliJaTVKdfsdU2VTsLgJ() {
        // Each of these updates changes one column of the row whose token matches. An unknown
        // token updates zero rows and raises no error.
        return "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_2 = new qUKJYEEd8yVrnALjS3fk0NY(__db) {
      @Override
      public String EIliJaTVKdfsdU2VTsLgJ() {
        return "UPDATE purchase SET sku=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_3 = new qUKJYEEd8yVrnALjS3fk0NY(__db) {
      @Override
      public String EIliJaTVKdfsdU2VTsLgJ() {
        return "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_4 = new qUKJYEEd8yVrnALjS3fk0NY(__db) {
      @Override
      public String EIliJaTVKdfsdU2VTsLgJ() {
        return "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
      }
    };
    this.__updateAdapterOfAppEntry_5 = new qUKJYEEd8yVrnALjS3fk0NY(__db) {
      @Override
      public String EIliJaTVKdfsdU2VTsLgJ() {
        return "UPDATE purchase SET flags=? WHERE purchase_token = ?";
      }
    };
  }

  @Override
  public void updateSku(String purchaseToken, String sku) {
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    SqlStatement _stmt = __updateAdapterOfAppEntry_2.KcAGcNJRT1Rd9D();
    int _argIndex = 1;
    if (sku == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sku);
    }
    _argIndex = 2;
    // A null token binds NULL, which never equals any stored token, so the update affects no rows.
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    // Both arguments are bound before the transaction opens, so a failure while binding never
    // leaves a transaction open.
    __db.EIliJaTVKdfsdU2VTsLgJ();
    try {
      _stmt.executeUpdateDelete();
      __db.Z6aGf2qCXQsVXaUg2aDMBPgNvnjA();
    } finally {
      __db.dIdaAiyGsoc8nTk();
      // The statement is handed back in finally so it can be reused even when the update throws.
      __updateAdapterOfAppEntry_2.KcAGcNJRT1Rd9D(_stmt);
    }
  }

  @Override
  public List<String> getActiveJwts() {
    // LIMIT 1 means the list holds at most one jwt, the newest by purchase_time, even though the
    // return type is a list. The mask (flags & 3) keeps a row when either of the two low bits is
    // set: flags 1, 2 or 3 match, while flags 0 or 4 do not.
    final String _sql = "SELECT jwt FROM Purchase WHERE jwt IS NOT NULL AND (flags & 3) != 0 ORDER BY purchase_time DESC LIMIT 1";
    final bF3dj5CYLGXRUI7ge1Nzwc2SEEkk _statement = bF3dj5CYLGXRUI7ge1Nzwc2SEEkk.zmDjYQO29rc3N8T4YCFOry1MB9tn(_sql, 0);
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    final Cursor _cursor = QueryHelper.query(__db, _statement, false, null);
    try {
      // The list is presized from the row count, which avoids regrowth while copying the cursor.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // A NULL order_id or jwt comes back as a null element in the list.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.EIliJaTVKdfsdU2VTsLgJ();
    }
  }

  @Override
  public List<String> getOrderIds() {
    final String _sql = "SELECT order_id FROM Purchase";
    final bF3dj5CYLGXRUI7ge1Nzwc2SEEkk _statement = bF3dj5CYLGXRUI7ge1Nzwc2SEEkk.zmDjYQO29rc3N8T4YCFOry1MB9tn(_sql, 0);
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    final Cursor _cursor = QueryHelper.query(__db, _statement, false, null);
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
      _statement.EIliJaTVKdfsdU2VTsLgJ();
    }
  }

  @Override
  public void insertAll(List<AppEntry> appEntries) {
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    __db.EIliJaTVKdfsdU2VTsLgJ();
    try {
      // All entries are written in one transaction. If any insert fails, none of them are kept.
      __insertionAdapterOfAppEntry.KcAGcNJRT1Rd9D(appEntries);
      __db.Z6aGf2qCXQsVXaUg2aDMBPgNvnjA();
    } finally {
      __db.dIdaAiyGsoc8nTk();
    }
  }

  @Override
  public void deleteAll(List<AppEntry> appEntries) {
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    __db.EIliJaTVKdfsdU2VTsLgJ();
    try {
      // This is one transaction for the whole list, so a failure partway rolls back the earlier
      // deletes as well.
      __deletionAdapterOfAppEntry.KcAGcNJRT1Rd9D(appEntries);
      __db.Z6aGf2qCXQsVXaUg2aDMBPgNvnjA();
    } finally {
      __db.dIdaAiyGsoc8nTk();
    }
  }

  @Override
  public void updateOrderId(String purchaseToken, String orderId) {
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    SqlStatement _stmt = __updateAdapterOfAppEntry_3.KcAGcNJRT1Rd9D();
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
    __db.EIliJaTVKdfsdU2VTsLgJ();
    try {
      _stmt.executeUpdateDelete();
      __db.Z6aGf2qCXQsVXaUg2aDMBPgNvnjA();
    } finally {
      __db.dIdaAiyGsoc8nTk();
      __updateAdapterOfAppEntry_3.KcAGcNJRT1Rd9D(_stmt);
    }
  }

  @Override
  public void updateJwt(String purchaseToken, String jwt) {
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    SqlStatement _stmt = __updateAdapterOfAppEntry_1.KcAGcNJRT1Rd9D();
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
    __db.EIliJaTVKdfsdU2VTsLgJ();
    try {
      _stmt.executeUpdateDelete();
      __db.Z6aGf2qCXQsVXaUg2aDMBPgNvnjA();
    } finally {
      __db.dIdaAiyGsoc8nTk();
      __updateAdapterOfAppEntry_1.KcAGcNJRT1Rd9D(_stmt);
    }
  }

  @Override
  public LiveData<List<AppEntry>> observeAll() {
    final String _sql = "SELECT * FROM Purchase";
    final bF3dj5CYLGXRUI7ge1Nzwc2SEEkk _statement = bF3dj5CYLGXRUI7ge1Nzwc2SEEkk.zmDjYQO29rc3N8T4YCFOry1MB9tn(_sql, 0);
    // The observed table name "Purchase" ties refreshes to writes on that table: each change to it
    // reruns call() and posts a fresh list.
    return __db.KitthWyQCU7SlLZ9z5RLJFl().KcAGcNJRT1Rd9D(new String[]{"Purchase"}, false, new Callable<List<AppEntry>>() {
      @Override
      public List<AppEntry> call() {
        final Cursor _cursor = QueryHelper.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the mapping is unaffected by the column order of
          // SELECT *.
          final int _cursorIndexOfPurchaseToken = CursorColumns.getColumnIndex(_cursor, "purchase_token");
          final int _cursorIndexOfSku = CursorColumns.getColumnIndex(_cursor, "sku");
          final int _cursorIndexOfPurchaseTime = CursorColumns.getColumnIndex(_cursor, "purchase_time");
          final int _cursorIndexOfOrderId = CursorColumns.getColumnIndex(_cursor, "order_id");
          final int _cursorIndexOfJwt = CursorColumns.getColumnIndex(_cursor, "jwt");
          final int _cursorIndexOfFlags = CursorColumns.getColumnIndex(_cursor, "flags");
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
            // Constructor arguments follow the table column order: token, sku, time, order id,
            // jwt, flags.
            _item = new AppEntry(_tmpPurchaseToken,_tmpSku,_tmpPurchaseTime,_tmpOrderId,_tmpJwt,_tmpFlags);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released only when the callable is collected, because call() runs again on
        // every refresh and still needs it.
        _statement.EIliJaTVKdfsdU2VTsLgJ();
      }
    });
  }

  @Override
  public AppEntry[] getAll() {
    final String _sql = "SELECT * FROM Purchase";
    final bF3dj5CYLGXRUI7ge1Nzwc2SEEkk _statement = bF3dj5CYLGXRUI7ge1Nzwc2SEEkk.zmDjYQO29rc3N8T4YCFOry1MB9tn(_sql, 0);
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    final Cursor _cursor = QueryHelper.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPurchaseToken = CursorColumns.getColumnIndex(_cursor, "purchase_token");
      final int _cursorIndexOfSku = CursorColumns.getColumnIndex(_cursor, "sku");
      final int _cursorIndexOfPurchaseTime = CursorColumns.getColumnIndex(_cursor, "purchase_time");
      final int _cursorIndexOfOrderId = CursorColumns.getColumnIndex(_cursor, "order_id");
      final int _cursorIndexOfJwt = CursorColumns.getColumnIndex(_cursor, "jwt");
      final int _cursorIndexOfFlags = CursorColumns.getColumnIndex(_cursor, "flags");
      // The array is sized from the row count, so _index stays within bounds while filling it.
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
      _statement.EIliJaTVKdfsdU2VTsLgJ();
    }
  }

  @Override
  public void updatePurchaseTime(String purchaseToken, long purchaseTime) {
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    SqlStatement _stmt = __updateAdapterOfAppEntry_4.KcAGcNJRT1Rd9D();
    int _argIndex = 1;
    // purchase_time is a long with no null case, so it is always bound as a number.
    _stmt.bindLong(_argIndex, purchaseTime);
    _argIndex = 2;
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    __db.EIliJaTVKdfsdU2VTsLgJ();
    try {
      _stmt.executeUpdateDelete();
      __db.Z6aGf2qCXQsVXaUg2aDMBPgNvnjA();
    } finally {
      __db.dIdaAiyGsoc8nTk();
      __updateAdapterOfAppEntry_4.KcAGcNJRT1Rd9D(_stmt);
    }
  }

  @Override
  public void updateFlags(String purchaseToken, int flags) {
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    SqlStatement _stmt = __updateAdapterOfAppEntry_5.KcAGcNJRT1Rd9D();
    int _argIndex = 1;
    // The int flags value widens to a long for binding, and observeAll and getAll read it back
    // with getInt.
    _stmt.bindLong(_argIndex, flags);
    _argIndex = 2;
    if (purchaseToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, purchaseToken);
    }
    __db.EIliJaTVKdfsdU2VTsLgJ();
    try {
      _stmt.executeUpdateDelete();
      __db.Z6aGf2qCXQsVXaUg2aDMBPgNvnjA();
    } finally {
      __db.dIdaAiyGsoc8nTk();
      __updateAdapterOfAppEntry_5.KcAGcNJRT1Rd9D(_stmt);
    }
  }

  @Override
  public String getJwt(String purchaseToken) {
    final String _sql = "SELECT jwt FROM Purchase WHERE purchase_token = ?";
    final bF3dj5CYLGXRUI7ge1Nzwc2SEEkk _statement = bF3dj5CYLGXRUI7ge1Nzwc2SEEkk.zmDjYQO29rc3N8T4YCFOry1MB9tn(_sql, 1);
    int _argIndex = 1;
    if (purchaseToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, purchaseToken);
    }
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    final Cursor _cursor = QueryHelper.query(__db, _statement, false, null);
    try {
      final String _result;
      // A null result cannot tell "no row for this token" apart from "the row's jwt is NULL".
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.EIliJaTVKdfsdU2VTsLgJ();
    }
  }

  @Override
  public Long getEarliestPurchaseTime() {
    // Uses the same (flags & 3) mask as getActiveJwts, but sorts ascending to get the oldest
    // matching purchase. When no row matches, the method returns null.
    final String _sql = "SELECT purchase_time FROM Purchase WHERE (flags & 3) != 0 ORDER BY purchase_time ASC LIMIT 1";
    final bF3dj5CYLGXRUI7ge1Nzwc2SEEkk _statement = bF3dj5CYLGXRUI7ge1Nzwc2SEEkk.zmDjYQO29rc3N8T4YCFOry1MB9tn(_sql, 0);
    __db.zmDjYQO29rc3N8T4YCFOry1MB9tn();
    final Cursor _cursor = QueryHelper.query(__db, _statement, false, null);
    try {
      final Long _result;
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        // This check is needed because Cursor.getLong returns 0 for a NULL column. Without it, a
        // stored NULL would look like the time 0 instead of coming back as null.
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
      _statement.EIliJaTVKdfsdU2VTsLgJ();
    }
  }
}
