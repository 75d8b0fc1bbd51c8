package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ScrollbarAdapter

/**
 * A mode whose rows are built synchronously by [buildItems] and can be reordered by drag.
 */
abstract class EditModeScreen(launcher: LauncherComponent, modeId: Int, toolbarActions: Array<Int>) :
    HomeScreenMode(launcher, modeId, toolbarActions) {

    /** Mirrors row moves and the selected row into the list shown on screen. */
    val moveHelper = MoveHelper()

    /**
     * Must build the rows without suspending; the result is not read by
     * updateHSIListAndScrollbarAsync.
     */
    abstract fun buildItems(): Boolean

    open fun onStart() {}

    open fun onStop() {}

    override fun isPersistent(): Boolean = true

    override fun onEntered() {
        // onStart runs before the base entry, which starts building the rows.
        onStart()
        super.onEntered()
    }

    override fun exit() {
        // Loading is cancelled before onStop runs.
        super.exit()
        onStop()
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        buildItems()
        refreshScrollBar()
    }

    /** Hands the current rows' sections to the scrollbar. */
    fun refreshScrollBar() {
        // Sized to the row count, then filled in list order.
        val rows = ScrollbarAdapter(launcher, items.size)
        items.forEach { rows.add(it) }
        submitScrollbarSections(rows.sections)
    }

    inner class MoveHelper {
        /** True while this screen's rows are the ones shown. */
        fun contains(screen: HomeScreenMode): Boolean = screen === this@EditModeScreen && isActive()

        fun selectIndex(index: Int) {
            // Only the active mode touches the shared list; otherwise it shows another mode's
            // rows.
            if (isActive()) screenManager.notifyItemChanged(index)
        }

        fun moveItem(from: Int, to: Int) {
            if (isActive()) {
                // The shared list is changed before notifying, so the adapter sees the rows
                // already moved.
                screenManager.items.swapTiles(from, to)
                screenManager.notifyItemMoved(from, to)
            }
        }
    }
}
