package dralalio.launcher.savesystem.sql

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.sqlite.db.SupportSQLiteStatement
import unnamed.IconEntry

/**
 * The `icons` table: one row per launcher activity and user.
 */
class IconDao(private val db: RoomDatabase) {
    private val insertion = object : EntityInsertionAdapter<IconEntry>(db) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `icons` (`id`,`package_name`,`class_name`,`user_serial`,`label`,`flags`,`update_time`,`icon`,`count`,`priority`,`version`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

        override fun bind(stmt: SupportSQLiteStatement, value: IconEntry) {
            stmt.bindLong(1, value.id.toLong())
            stmt.bindString(2, value.packageName)
            stmt.bindString(3, value.className)
            stmt.bindLong(4, value.userSerial)
            value.label?.let { stmt.bindString(5, it) } ?: stmt.bindNull(5)
            stmt.bindLong(6, value.flags.toLong())
            stmt.bindLong(7, value.updateTime)
            value.icon?.let { stmt.bindBlob(8, it) } ?: stmt.bindNull(8)
            stmt.bindLong(9, value.count.toLong())
            stmt.bindLong(10, value.priority.toLong())
            stmt.bindLong(11, value.version.toLong())
        }
    }

    fun insert(vararg icons: IconEntry) {
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            insertion.insert(icons)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Version of the most recently updated icon, or null when the table is empty.
     */
    fun latestVersion(): Int? {
        val statement = RoomSQLiteQuery.acquire("SELECT `version` FROM `icons` ORDER BY `update_time` DESC LIMIT 1", 0)
        return db.read(statement) { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }
    }

    fun allIcons(): Array<IconEntry> {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM `icons`", 0)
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
     * Ids of at most [limit] icons updated after [sinceMs], newest first.
     */
    fun recentIds(sinceMs: Long, limit: Int): List<Int> {
        val statement = RoomSQLiteQuery.acquire("SELECT `id` FROM `icons` WHERE `update_time` > ? ORDER BY `update_time` DESC LIMIT ?", 2)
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
    fun markOpened(id: Int, timeMs: Long) {
        db.assertNotSuspendingTransaction()
        val statement = db.compileStatement("UPDATE `icons` SET `count` = `count` + 1, `update_time` = ? WHERE `id` = ?")
        statement.bindLong(1, timeMs)
        statement.bindLong(2, id.toLong())
        db.beginTransaction()
        try {
            statement.executeUpdateDelete()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
