/*
 * Pairs each stored widget with a display name and a label the user can change. The name is the
 * label of the installed widget provider whose package and class match the widget, or the widget's
 * class name when none matches. The label comes from `widget_labels` by tile id and falls back to
 * that name. update writes a label back, replacing any earlier label for the same tile.
 */
package dralalio.launcher.savesystem.sql

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.room.RoomSQLiteQuery

/** A stored widget's provider name and the label shown for it. */
class WidgetLabel(val tileId: Int, val name: String, var label: String)

fun DataBase.widgetEntryDao() = WidgetLabelDao(this)

/**
 * The labels of the stored widgets (table `widget_labels`), beside the provider names they are
 * made from.
 */
class WidgetLabelDao(private val db: DataBase) {

    fun entries(context: Context = db.context): List<WidgetLabel> {
        // The provider list is loaded once per call. Each widget then runs its own query against
        // `widget_labels`.
        val providers = AppWidgetManager.getInstance(context).installedProviders
        return db.widgetDao().allWidgets().map { widget ->
            val name = providers.firstOrNull {
                it.provider.packageName == widget.packageName && it.provider.className == widget.className
            }?.loadLabel(context.packageManager) ?: widget.className
            WidgetLabel(widget.id, name, storedLabel(widget.id) ?: name)
        }
    }

    fun update(entry: WidgetLabel) {
        // tile_id is the primary key, so INSERT OR REPLACE overwrites a tile's earlier label.
        val statement = db.compileStatement("INSERT OR REPLACE INTO `widget_labels` (`tile_id`, `label`) VALUES (?, ?)")
        statement.bindLong(1, entry.tileId.toLong())
        statement.bindString(2, entry.label)
        // The insert runs in an explicit transaction and is committed only if executeInsert does
        // not throw.
        db.beginTransaction()
        try {
            statement.executeInsert()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun storedLabel(tileId: Int): String? {
        val statement = RoomSQLiteQuery.acquire("SELECT `label` FROM `widget_labels` WHERE `tile_id` = ?", 1)
        statement.bindLong(1, tileId.toLong())
        return db.read(statement) { if (it.moveToFirst()) it.getString(0) else null }
    }

    companion object {
        const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `widget_labels` (`tile_id` INTEGER NOT NULL, `label` TEXT NOT NULL, PRIMARY KEY(`tile_id`))"
    }
}
