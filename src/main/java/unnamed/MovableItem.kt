/*
 * Shows one item as a selectable row. The row itself keeps the selected flag and mirrors it as the
 * view's activated state. Each tap flips the flag and reports the new value to the screen. The
 * adapter id defaults to one derived from the item's record unless an id is passed.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.IdGenerator

/** A selectable item row of a select screen; a tap toggles the item in the screen's selection. */
class MovableItem(
    launcher: LauncherComponent,
    private val screen: SelectableItem,
    val item: ItemInfo,
    private var selected: Boolean,
    id: Long? = null,
    private val section: RowItem? = null
) : AdapterItem(launcher, 21, id ?: IdGenerator.idFromRecord(item)) {

    /**
     * Clears only the flag; the view shows the change at its next bind.
     */
    fun deselect() {
        selected = false
    }

    /**
     * Without an explicit section, the item's sortKey places the row in the scrollbar.
     */
    override fun getSectionItem(): RowItem = section ?: item.sortKey

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is HeaderIconViewHolder)
        holder.headerView.text = item.label
        holder.itemView.isActivated = selected
        item.setImageAsync(holder)
    }

    /**
     * The view is updated at once, and only a deselection is passed to the layout manager.
     */
    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        selected = !selected
        holder.itemView.isActivated = selected
        screen.updateSelection(item, selected)
        if (!selected) launcher.layoutManager.onItemSelected(this)
    }

    override fun isSameAs(other: AdapterItem): Boolean = other is MovableItem && other.getItemId() == getItemId()

    /**
     * selected counts as content, so a toggled row is rebound.
     */
    override fun areContentsEqual(other: AdapterItem): Boolean = other is MovableItem && other.item == item && other.selected == selected
}
