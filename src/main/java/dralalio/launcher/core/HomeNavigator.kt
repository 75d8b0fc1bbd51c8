/*
 * Passes item state saving and restoring straight to the shared SaveAction, and reads recent page
 * ids from the component's icon table.
 */
package dralalio.launcher.core

import android.graphics.Rect
import android.os.Bundle
import dralalio.launcher.savesystem.SaveAction
import dralalio.launcher.util.ActivityKey
import unnamed.ShortcutRefresher

class HomeNavigator(
    private val appComponent: AppComponent,
    private val saveAction: SaveAction,
) {
    fun refreshShortcuts() {
        ShortcutRefresher(appComponent, saveAction)
    }

    fun recentPageIds(): List<Int> {
        // Three days is 259,200,000 ms; the product fits in an Int before it is subtracted from
        // the Long current time.
        val threeDaysAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3)
        return appComponent
            .database
            .iconDao()
            .recentIds(threeDaysAgo, 5)
    }

    fun saveItemState(c: ActivityKey, rect: Rect, bundle: Bundle) {
        saveAction.saveItemState(c, rect, bundle)
    }
    fun restoreItemState(c: ActivityKey, rect: Rect, bundle: Bundle) {
        saveAction.restoreItemState(c, rect, bundle)
    }

    companion object
}
