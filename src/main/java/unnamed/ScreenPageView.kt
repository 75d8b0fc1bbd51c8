package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent

/** A row that opens a page of the launcher rather than an app. */
abstract class ScreenPageView(launcher: LauncherComponent, viewType: Int, itemId: Long) : AdapterItem(launcher, viewType, itemId) {

    abstract fun openPage(view: View?)

    /**
     * Every tap on the row opens its page, whatever holder it is bound to.
     */
    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        openPage(view)
    }
}
