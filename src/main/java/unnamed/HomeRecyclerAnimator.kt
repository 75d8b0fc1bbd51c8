/*
 * Adjusts RecyclerView's default item animations for the tile list. Change animations last 120 ms.
 * A tile whose holder reports canRemove keeps its view holder when it is updated. In-place changes
 * of add-item and actions rows end at once, without an animation.
 */
package unnamed

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class HomeRecyclerAnimator : DefaultItemAnimator() {

    init {
        changeDuration = 120L
    }

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        // Every holder shown with this animator must be a TileAdapter.BaseTileViewHolder; any
        // other holder type throws ClassCastException here.
        val holder = viewHolder as TileAdapter.BaseTileViewHolder
        return holder.canRemove() || super.canReuseUpdatedViewHolder(viewHolder)
    }

    /**
     * A holder of these types that changes in place is finished at once
     * instead of being animated.
     */
    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder,
        newHolder: RecyclerView.ViewHolder,
        fromLeft: Int,
        fromTop: Int,
        toLeft: Int,
        toTop: Int
    ): Boolean {
        val same = oldHolder === newHolder
        if (same && (oldHolder is AddItemViewHolder ||
                oldHolder is ActionsViewHolder)
        ) {
            // Reporting the change as finished, then returning false, tells RecyclerView that no
            // animation is pending for this holder.
            dispatchChangeFinished(oldHolder, true)
            return false
        }
        return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop)
    }

    companion object
}
