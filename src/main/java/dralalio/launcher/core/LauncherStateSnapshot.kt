/*
 * Reads the launcher's stored icons, apps, widgets and pending records in the constructor. The
 * values reflect the tables at construction time, and the queries run on the constructing thread.
 */
package dralalio.launcher.core

import dralalio.launcher.savesystem.sql.DataBase
import unnamed.IconEntry
import unnamed.PendingRecord
import unnamed.StorageRecord
import unnamed.WidgetEntry

class LauncherStateSnapshot(val database: DataBase) {
    val version: Int

    val iconEntries: Array<IconEntry>

    val appEntries: List<StorageRecord>

    val widgetEntries: Array<WidgetEntry>

    val shortcutEntries: Array<PendingRecord>

    init {
        version =
            database.iconDao().latestVersion() ?: 0
        iconEntries = database.iconDao().allIcons()
        appEntries = database.appDao().allApps()
        widgetEntries = database.widgetDao().allWidgets()
        shortcutEntries = database.pendingDao().withStatus(0)
    }
}
