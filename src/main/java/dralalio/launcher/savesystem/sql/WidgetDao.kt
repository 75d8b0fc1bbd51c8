/*
 * Reads and changes rows of the `widgets` table. allWidgets maps every row's eleven columns into a
 * WidgetEntry. Insert, delete and the two single-column updates go straight to the open helper's
 * writable database instead of through Room statements. A row's `id` is chosen by the table on
 * insert and then serves as the key for delete, updateMarginStyle and updateHeight.
 */
package dralalio.launcher.savesystem.sql

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import unnamed.WidgetEntry

/**
 * The `widgets` table: one row per home-screen widget.
 */
class WidgetDao(private val db: RoomDatabase) {
    /**
     * Returns every widget row, with no filter and no ORDER BY.
     */
    fun allWidgets(): Array<WidgetEntry> {
        val statement = RoomSQLiteQuery.acquire("SELECT * FROM `widgets`", 0)
        return db.read(statement) { cursor ->
            val id = CursorUtil.getColumnIndexOrThrow(cursor, "id")
            val packageName = CursorUtil.getColumnIndexOrThrow(cursor, "package_name")
            val className = CursorUtil.getColumnIndexOrThrow(cursor, "class_name")
            val user = CursorUtil.getColumnIndexOrThrow(cursor, "user")
            val widgetId = CursorUtil.getColumnIndexOrThrow(cursor, "widget_id")
            val heightDp = CursorUtil.getColumnIndexOrThrow(cursor, "height_dp")
            val percent = CursorUtil.getColumnIndexOrThrow(cursor, "percent")
            val flags = CursorUtil.getColumnIndexOrThrow(cursor, "flags")
            val marginStyle = CursorUtil.getColumnIndexOrThrow(cursor, "margin_style")
            val parentId = CursorUtil.getColumnIndexOrThrow(cursor, "parent_id")
            val position = CursorUtil.getColumnIndexOrThrow(cursor, "position")
            // One WidgetEntry per row. Each slot advances the cursor by one row, starting before
            // the first.
            Array(cursor.count) {
                cursor.moveToNext()
                WidgetEntry(
                    cursor.getInt(id),
                    cursor.getString(packageName),
                    cursor.getString(className),
                    cursor.getLong(user),
                    cursor.getInt(widgetId),
                    cursor.getInt(heightDp),
                    cursor.getInt(percent),
                    cursor.getInt(flags),
                    cursor.getInt(marginStyle),
                    cursor.getString(parentId),
                    cursor.getString(position)
                )
            }
        }
    }

    /**
     * Stores a new widget row; its id is given by the table.
     * @return the new row's id.
     */
    fun insert(entry: WidgetEntry): Long {
        // `id` is not put, so the table assigns it. The other ten fields of the entry are copied.
        val values = ContentValues().apply {
            put("package_name", entry.packageName)
            put("class_name", entry.className)
            put("user", entry.user)
            put("widget_id", entry.widgetId)
            put("height_dp", entry.heightDp)
            put("percent", entry.percent)
            put("flags", entry.flags)
            put("margin_style", entry.marginStyle)
            put("parent_id", entry.parentId)
            put("position", entry.position)
        }
        // CONFLICT_ABORT means a constraint violation aborts this insert instead of replacing a
        // row.
        return db.openHelper.writableDatabase.insert("widgets", SQLiteDatabase.CONFLICT_ABORT, values)
    }

    /**
     * Deletes by id. An unknown id deletes nothing.
     */
    fun delete(id: Int) {
        db.openHelper.writableDatabase.delete("widgets", "`id` = ?", arrayOf<Any?>(id))
    }

    /**
     * Sets only margin_style. No row count is returned, and an unknown id changes nothing.
     */
    fun updateMarginStyle(id: Int, marginStyle: Int) {
        db.openHelper.writableDatabase.execSQL(
            "UPDATE `widgets` SET `margin_style` = ? WHERE `id` = ?",
            arrayOf<Any?>(marginStyle, id)
        )
    }

    /**
     * Sets only height_dp, with the same behaviour for unknown ids as updateMarginStyle.
     */
    fun updateHeight(id: Int, heightDp: Int) {
        db.openHelper.writableDatabase.execSQL(
            "UPDATE `widgets` SET `height_dp` = ? WHERE `id` = ?",
            arrayOf<Any?>(heightDp, id)
        )
    }
}
