package dralalio.launcher.savesystem.sql

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import unnamed.PostDao
import unnamed.PurchaseDao
import unnamed.PurchaseDaoImpl

/**
 * The launcher's database. Room builds it through DataBase_Impl, which creates the tables;
 * the DAOs hold the SQL.
 */
abstract class DataBase : RoomDatabase() {
    /** The application context the database was opened with. */
    lateinit var context: android.content.Context

    /**
     * Each DAO is built once, on first use, and then shared by every caller of this database.
     */
    private val icons by lazy { IconDao(this) }

    private val apps by lazy { AppDao(this) }

    private val widgets by lazy { WidgetDao(this) }

    private val pending by lazy { PendingDao(this) }

    private val purchases by lazy { PurchaseDaoImpl(this) }

    private val posts by lazy { PostDao(this) }

    fun iconDao(): IconDao = icons

    fun appDao(): AppDao = apps

    fun widgetDao(): WidgetDao = widgets

    fun pendingDao(): PendingDao = pending

    fun purchaseDao(): PurchaseDao = purchases

    fun postDao(): PostDao = posts

    /**
     * Writes the version stamp (SQLite user_version) of the database file.
     */
    fun setVersion(version: Int) {
        // Room compares this stamp with DataBase_Impl.VERSION when the file is next opened.
        openHelper.writableDatabase.version = version
    }

    fun shutdown() {
        close()
    }
}

/**
 * Runs [block] in one write transaction, which is kept only when [block] returns normally.
 */
internal fun RoomDatabase.write(block: () -> Unit) {
    // Refuses to run inside a suspending Room transaction.
    assertNotSuspendingTransaction()
    beginTransaction()
    try {
        block()
        // Reached only if block returned. On an exception endTransaction rolls the writes back,
        // and a nested write that fails rolls back the outer one too.
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

/**
 * Runs [statement], hands the cursor to [block], then closes the cursor and releases the query.
 */
internal fun <T> RoomDatabase.read(statement: RoomSQLiteQuery, block: (Cursor) -> T): T {
    assertNotSuspendingTransaction()
    val cursor = DBUtil.query(this, statement, false, null)
    try {
        return block(cursor)
    } finally {
        // The cursor is closed before the query is released. Neither may be used after block
        // returns, so block must not keep the cursor.
        cursor.close()
        statement.release()
    }
}
