package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Process
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.savesystem.SaveAction
import dralalio.launcher.util.LauncherUtils

/**
 * The apps' shortcuts: those the system's launcher apps publish for an item, and the legacy
 * install-shortcut broadcast.
 */
class IconManager(private val host: LauncherHost, private val saveAction: SaveAction) {

    private val launcherApps = host.appContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * The dynamic, manifest and pinned shortcuts of the item's app, for its user; none when the
     * launcher may not read shortcuts (it is not the default home app) or before API 25.
     */
    fun getShortcuts(info: ItemInfo): List<ShortcutInfo> {
        // Checked first, so a launcher that may not host shortcuts gets an empty list without
        // querying.
        if (!LauncherUtils.isApi25OrLater || !launcherApps.hasShortcutHostPermission()) return emptyList()
        val query = LauncherApps.ShortcutQuery()
            .setPackage(info.packageUser.packageName)
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or
                LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or
                LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED)
        return try {
            // A null user means the launcher's own user; a null answer becomes empty; rows are
            // ordered by rank.
            launcherApps.getShortcuts(query, info.packageUser.user ?: Process.myUserHandle()).orEmpty()
                .sortedBy { it.rank }
        } catch (e: SecurityException) {
            emptyList()
        } catch (e: IllegalStateException) {
            emptyList()
        }
    }

    /**
     * A legacy INSTALL_SHORTCUT broadcast: its shortcut intent is kept as a pending record for the
     * home list.
     */
    fun handleShortcut(intent: Intent) {
        // A broadcast without a shortcut intent is ignored; the name may be null.
        val shortcutIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT) ?: return
        saveAction.addPendingShortcut(shortcutIntent, intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
    }
}
