/*
 * A row showing an item's label and image. A tap opens the item with transition options taken from
 * the view. A long press is always consumed and by default starts the details transition, which
 * subclasses can replace through onTileLongClick.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.LauncherUtils

/** A row for [item] that opens it on tap and runs [onTileLongClick] on long press. */
open class TileTapAction(host: LauncherComponent, hostingType: Int, val item: ItemInfo, itemId: Long) :
    AdapterItem(host, hostingType, itemId) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        // Binding any other holder type fails with IllegalArgumentException.
        require(holder is HeaderIconViewHolder)
        holder.headerView.text = item.label
        item.setImageAsync(holder)
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        item.open(launcher, view, this, LauncherUtils.getViewTransitionOptions(view))
    }

    override fun onLongClick(holder: TileAdapter.BaseTileViewHolder, view: View): Boolean {
        onTileLongClick(holder, view)
        return true
    }

    open fun onTileLongClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        launcher.detailsLauncher.beginTransition(view, this, item)
    }

    /**
     * Rows match by item id, but contents compare only the label. A changed image alone does not
     * make the row count as changed.
     */
    override fun isSameAs(other: AdapterItem): Boolean = other is TileTapAction && other.getItemId() == getItemId()

    override fun areContentsEqual(other: AdapterItem): Boolean = other is TileTapAction && other.item.label == item.label
}
