/*
 * Supplies DataBase's open helper, schema and change tracking. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates every table on a fresh file and drops the listed tables
 * when Room must rebuild the schema. It then hands that callback to the configured SQLite helper
 * factory. TABLES is the one list shared by dropping, invalidation tracking and clearAllTables.
 */
package dralalio.launcher.savesystem.sql;

import unnamed.PostDao;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The implementation Room.databaseBuilder looks up for DataBase: creates the schema and opens it.
 */
public final class DataBase_Impl extends DataBase {
  /**
   * Schema version passed to the delegate; RoomOpenHelper compares it with the version stored in
   * the file on open.
   */
  static final int VERSION = 25;

  /**
   * Used as both the identity hash and the legacy hash that Room checks against the hash stored in
   * the database.
   */
  private static final String IDENTITY_HASH = "launcher-schema-25";

  /**
   * A table missing from this list is never dropped, cleared or tracked for changes, even if
   * createAllTables creates it.
   */
  private static final String[] TABLES = {"Purchase", "items", "widgets", "pending", "posts", "vote_options", "widget_labels"};

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(VERSION) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Purchases are keyed by purchase_token, so a second row with the same token conflicts
        // with the first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_token` TEXT NOT NULL, `sku` TEXT, `purchase_time` INTEGER NOT NULL, `order_id` TEXT, `jwt` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))");
        // Names and types here must match the columns AppDao reads by name; limit is quoted
        // because it is a keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `items` (`identifiers` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `created_at` INTEGER NOT NULL, `count` INTEGER NOT NULL, `limit` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `length` INTEGER NOT NULL, `capacity` INTEGER NOT NULL, `expiry` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `version` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL, `label` TEXT, `data` BLOB, `tag` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `widgets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `widget_id` INTEGER NOT NULL, `height_dp` INTEGER NOT NULL, `percent` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `margin_style` INTEGER NOT NULL, `parent_id` TEXT NOT NULL, `position` TEXT NOT NULL)");
        // No primary key is declared, so identical rows can coexist in pending.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pending` (`range_min` INTEGER NOT NULL, `range_max` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `record_type` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        _db.execSQL(WidgetLabelDao.CREATE_TABLE);
        // Statements owned by other DAOs run after the core tables are created.
        for (String sql : PostDao.Companion.getCREATE_TABLES()) {
          _db.execSQL(sql);
        }
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        for (String table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      // First creation needs nothing beyond createAllTables.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open handle for RoomDatabase and starts change tracking for the names in
        // TABLES.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so a failure leaves every table as it was.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even after a failure; a full checkpoint moves the write-ahead log into the main file
      // before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
