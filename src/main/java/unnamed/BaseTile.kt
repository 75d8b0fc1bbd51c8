package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem

/**
 * An app tile for [item] (its label and icon; a tap opens it) that also keeps the scrollbar section
 * it was last shown with, so a tile built during a scrollbar drag starts out in the drag's state.
 */
open class BaseTile(launcher: LauncherComponent, viewType: Int, val item: ItemInfo) :
    AppShortcutItem(launcher, viewType, item) {

    /**
     * Null until setRowItem is called; getSectionItem does not fill it.
     */
    private var rowItem: RowItem? = null

    fun setRowItem(item: RowItem) {
        rowItem = item
    }

    fun getRowItem(): RowItem? = rowItem

    /** The scrollbar lists the app under its first letter. */
    override fun getSectionItem(): RowItem = RowItem.create(item.label)
}
