/*
 * Loads the whole items table into StorageRecord objects. allApps runs one SELECT through the read
 * helper, which closes the cursor and releases the query when the block returns, and maps each row
 * by column name.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import unnamed.StorageRecord

/**
 * The `items` table of app records, as AppEntityFactory builds them.
 */
class AppDao(private val db: RoomDatabase) {
    /**
     * Gives an empty list for an empty table; row order is whatever SQLite returns, as the query
     * has no ORDER BY.
     */
    fun allApps(): List<StorageRecord> {
        // Zero bind arguments, since the query has no placeholders.
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM `items`", 0)
        return db.read(statement) { cursor ->
            val identifiers = CursorUtil.getColumnIndexOrThrow(cursor, "identifiers")
            // Each index is looked up once before the loop, so a missing column throws before any
            // row is read.
            val title = CursorUtil.getColumnIndexOrThrow(cursor, "title")
            val description = CursorUtil.getColumnIndexOrThrow(cursor, "description")
            val createdAt = CursorUtil.getColumnIndexOrThrow(cursor, "created_at")
            val count = CursorUtil.getColumnIndexOrThrow(cursor, "count")
            // limit is a SQL keyword and is quoted in the CREATE statement; looking it up by name
            // here needs no quoting.
            val limit = CursorUtil.getColumnIndexOrThrow(cursor, "limit")
            val startTime = CursorUtil.getColumnIndexOrThrow(cursor, "start_time")
            val length = CursorUtil.getColumnIndexOrThrow(cursor, "length")
            val capacity = CursorUtil.getColumnIndexOrThrow(cursor, "capacity")
            val expiry = CursorUtil.getColumnIndexOrThrow(cursor, "expiry")
            val flags = CursorUtil.getColumnIndexOrThrow(cursor, "flags")
            val version = CursorUtil.getColumnIndexOrThrow(cursor, "version")
            val priority = CursorUtil.getColumnIndexOrThrow(cursor, "priority")
            val modifiedAt = CursorUtil.getColumnIndexOrThrow(cursor, "modified_at")
            val label = CursorUtil.getColumnIndexOrThrow(cursor, "label")
            val data = CursorUtil.getColumnIndexOrThrow(cursor, "data")
            val tag = CursorUtil.getColumnIndexOrThrow(cursor, "tag")
            // Sized to the row count so the list does not grow while it fills.
            val result = ArrayList<StorageRecord>(cursor.count)
            while (cursor.moveToNext()) {
                // Arguments are positional and must follow the constructor's parameter order;
                // swapping two INTEGER or two long columns would still compile but load the wrong
                // values.
                val record = StorageRecord(
                    cursor.getInt(identifiers),
                    cursor.getString(title),
                    cursor.getString(description),
                    cursor.getLong(createdAt),
                    cursor.getInt(count),
                    cursor.getInt(limit),
                    cursor.getLong(startTime),
                    cursor.getLong(length),
                    cursor.getLong(capacity),
                    cursor.getLong(expiry),
                    cursor.getInt(flags),
                    cursor.getInt(version),
                    cursor.getInt(priority),
                    cursor.getLong(modifiedAt)
                )
                // The lateinit fields stay unset where the column is NULL.
                cursor.getString(label)?.let { record.label = it }
                cursor.getBlob(data)?.let { record.data = it }
                cursor.getString(tag)?.let { record.tag = it }
                result.add(record)
            }
            // Returned from the block; read closes the cursor only after this list is complete.
            result
        }
    }
}
