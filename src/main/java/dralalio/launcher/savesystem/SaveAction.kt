package dralalio.launcher.savesystem

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.savesystem.sql.itemDao
import dralalio.launcher.util.ActivityKey

/**
 * The host's writes to the saved launcher state: the item table, the bounds and extras an item
 * was last opened with, and the shortcuts that apps ask to install.
 */
class SaveAction(private val host: LauncherHost) {

    private val itemStates = HashMap<ActivityKey, Pair<Rect, Bundle>>()

    val pendingShortcuts = mutableListOf<Pair<Intent, String?>>()

    val saveSystem: SaveSystem get() = host.saveSystem

    fun itemDao() = host.database.itemDao()

    fun saveItemState(key: ActivityKey, rect: Rect, bundle: Bundle) {
        // Copies are stored, so later changes to the caller's rect and bundle do not reach the
        // saved state.
        itemStates[key] = Rect(rect) to Bundle(bundle)
    }

    fun restoreItemState(key: ActivityKey, rect: Rect, bundle: Bundle) {
        // Nothing saved for key: rect and bundle are left as they are.
        val (savedRect, savedBundle) = itemStates[key] ?: return
        rect.set(savedRect)
        // Merges: keys of bundle that were not saved stay.
        bundle.putAll(savedBundle)
    }

    fun addPendingShortcut(intent: Intent, name: String?) {
        pendingShortcuts.add(intent to name)
    }
}
