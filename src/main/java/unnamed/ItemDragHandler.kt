package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * What a list holder asks of the adapter that created it: the item it shows, its click wiring
 * and whether it may be moved or removed.
 */
interface ItemDragHandler {
    fun onViewAttached(holder: RecyclerView.ViewHolder)
    fun onViewRecycled(holder: TileAdapter.BaseTileViewHolder)
    fun onViewDetached(holder: TileAdapter.BaseTileViewHolder)
    /**
     * Null when the holder shows no item.
     */
    fun getItemAt(holder: RecyclerView.ViewHolder): AdapterItem?
    fun bindItem(holder: TileAdapter.BaseTileViewHolder, index: Int)
    fun bindClickListener(holder: TileAdapter.BaseTileViewHolder, view: View)
    fun bindLongClickListener(holder: TileAdapter.BaseTileViewHolder, view: View)
    fun setHolderSelected(holder: TileAdapter.BaseTileViewHolder, selected: Boolean)
    fun canRemoveItem(item: AdapterItem): Boolean
    /**
     * Positions are those of the list the holder belongs to.
     */
    fun canMoveItem(from: Int, to: Int): Boolean
}
