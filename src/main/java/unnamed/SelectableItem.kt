/*
 * Base screen whose subclass supplies a mutable list of selected items. Toggling an item adds it
 * to or removes it from that list, then tells the launcher's data source that the selection
 * changed.
 */
package unnamed

import dralalio.launcher.core.LauncherContext
import kotlin.Array
import kotlin.Int

abstract class SelectableItem(launcherContext: LauncherContext, modeId: Int, toolbarActions: Array<Int>) : LauncherScreen(launcherContext, modeId, toolbarActions) {

    abstract fun getItems(): MutableList<ItemInfo>

    fun updateSelection(item: ItemInfo, selected: Boolean) {
        if (selected) {
            this.getItems().add(item)
        } else {
            // remove drops only one equal entry, so an item added twice stays listed once.
            this.getItems().remove(item)
        }
        launcher.dataSource.onSelectionChanged(this)
    }

    override fun onAttached() {
        super.onAttached()
        if (shouldNotify()) {
            launcher.dataSource.onSelectionChanged(this)
        }
    }
}
