/*
 * Supplies a Room database for PostDaoTest without generated code. Room finds the implementation
 * by the class name with an _Impl suffix, and that class builds its open helper from
 * PostDao.CREATE_TABLES and tracks the posts and vote_options tables.
 */
package unnamed

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/** A Room database holding only the stream tables, for PostDaoTest. */
abstract class PostTestDatabase : RoomDatabase()

@Suppress("ClassName")
class PostTestDatabase_Impl : PostTestDatabase() {
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // Schema version 1, with the same string as identity and legacy hash; createAllTables runs
        // each statement of PostDao.CREATE_TABLES in list order when the database is first
        // created.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                PostDao.CREATE_TABLES.forEach { db.execSQL(it) }
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {}
            override fun onCreate(db: SupportSQLiteDatabase) {}
            override fun onOpen(db: SupportSQLiteDatabase) {}
        }, "posts-test", "posts-test")
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * The tracker names the tables whose changes Room reports to observers; a table left out here
     * never triggers invalidation.
     */
    override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, "posts", "vote_options")

    override fun clearAllTables() {}
}
