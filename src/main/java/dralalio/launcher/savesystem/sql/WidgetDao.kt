package dralalio.launcher.savesystem.sql

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import unnamed.WidgetEntry

/**
 * The `widgets` table: one row per home-screen widget.
 */
class WidgetDao(private val db: RoomDatabase) {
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
}
