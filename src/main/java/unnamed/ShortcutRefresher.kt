package unnamed

import android.content.pm.PackageManager
import dralalio.launcher.core.AppComponent
import dralalio.launcher.savesystem.SaveAction

/**
 * Brings the shortcuts that apps asked to install up to date when it is constructed: a shortcut
 * whose intent no longer opens any installed activity is dropped.
 */
class ShortcutRefresher(component: AppComponent, saveAction: SaveAction) {
    init {
        val packageManager = component.appContext.packageManager
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, as
        // startActivity needs; entries are removed from the pending list in place.
        saveAction.pendingShortcuts.removeAll { (intent, _) ->
            packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null
        }
    }
}
