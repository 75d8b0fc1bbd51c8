package dralalio.launcher.savesystem.sql

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import unnamed.IconEntry

/**
 * The app records of the `items` table (those with a package and a class) as the list reads them:
 * `count` holds their flag bits, `limit` the times opened, `capacity` the last update and
 * `version` the rank.
 */
class IconDao(private val db: RoomDatabase) {
    /**
     * Version of the most recently updated icon, or null when the table is empty.
     */
    fun latestVersion(): Int? {
        // Ordered by `capacity` (last update) but returns `start_time`, which COLUMNS exposes as
        // the version. Rows with equal update times give any one of them.
        val statement = RoomSQLiteQuery.acquire("SELECT `start_time` FROM `items` WHERE $APPS ORDER BY `capacity` DESC LIMIT 1", 0)
        return db.read(statement) { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }
    }

    fun allIcons(): Array<IconEntry> {
        // No ORDER BY, so the array follows whatever order SQLite returns.
        val statement = RoomSQLiteQuery.acquire("SELECT $COLUMNS FROM `items` WHERE $APPS", 0)
        return db.read(statement) { cursor ->
            val id = CursorUtil.getColumnIndexOrThrow(cursor, "id")
            val packageName = CursorUtil.getColumnIndexOrThrow(cursor, "package_name")
            val className = CursorUtil.getColumnIndexOrThrow(cursor, "class_name")
            val userSerial = CursorUtil.getColumnIndexOrThrow(cursor, "user_serial")
            val label = CursorUtil.getColumnIndexOrThrow(cursor, "label")
            val flags = CursorUtil.getColumnIndexOrThrow(cursor, "flags")
            val updateTime = CursorUtil.getColumnIndexOrThrow(cursor, "update_time")
            val icon = CursorUtil.getColumnIndexOrThrow(cursor, "icon")
            val count = CursorUtil.getColumnIndexOrThrow(cursor, "count")
            val priority = CursorUtil.getColumnIndexOrThrow(cursor, "priority")
            val version = CursorUtil.getColumnIndexOrThrow(cursor, "version")
            // Sized from the row count, so every moveToNext here lands on a row.
            Array(cursor.count) {
                cursor.moveToNext()
                IconEntry(
                    cursor.getInt(id),
                    cursor.getString(packageName),
                    cursor.getString(className),
                    cursor.getLong(userSerial),
                    cursor.getString(label),
                    cursor.getInt(flags),
                    cursor.getLong(updateTime),
                    cursor.getBlob(icon),
                    cursor.getInt(count),
                    cursor.getInt(priority),
                    cursor.getInt(version)
                )
            }
        }
    }

    /**
     * Ids of at most [limit] apps opened after [sinceMs], newest first.
     */
    fun recentIds(sinceMs: Long, limit: Int): List<Int> {
        // `limit` > 0 keeps only apps opened at least once. sinceMs is exclusive, and a negative
        // limit means no cap in SQLite.
        val statement = RoomSQLiteQuery.acquire("SELECT `identifiers` FROM `items` WHERE $APPS AND `limit` > 0 AND `capacity` > ? ORDER BY `capacity` DESC LIMIT ?", 2)
        statement.bindLong(1, sinceMs)
        statement.bindLong(2, limit.toLong())
        return db.read(statement) { cursor ->
            val result = ArrayList<Int>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0))
            }
            result
        }
    }

    /**
     * Records that the icon's item was opened now: one more use, and its update time.
     */
    fun markOpened(id: Int, timeMs: Long) = db.write {
        // An id with no row updates nothing. The new `capacity` moves this app to the front of
        // recentIds.
        val statement = db.compileStatement("UPDATE `items` SET `limit` = `limit` + 1, `capacity` = ? WHERE `identifiers` = ?")
        statement.bindLong(1, timeMs)
        statement.bindLong(2, id.toLong())
        statement.executeUpdateDelete()
    }

    private companion object {
        const val APPS = "`title` IS NOT NULL AND `description` IS NOT NULL"
        /**
         * The aliases rename the raw columns to the names allIcons reads: `count` becomes flags,
         * `limit` becomes count and `start_time` becomes version.
         */
        const val COLUMNS = "`identifiers` AS `id`, `title` AS `package_name`, `description` AS `class_name`, " +
            "`created_at` AS `user_serial`, `label`, `count` AS `flags`, `capacity` AS `update_time`, `data` AS `icon`, " +
            "`limit` AS `count`, `version` AS `priority`, `start_time` AS `version`"
    }
}
