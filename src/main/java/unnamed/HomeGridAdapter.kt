package unnamed

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag support of the home list: only rows the current mode lets be edited can be picked up,
 * a move is allowed when the mode accepts it, and the order is saved when the row is dropped.
 */
class HomeGridAdapter(dragDirs: Int, swipeDirs: Int, private val items: TileAdapter) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // A holder with no item cannot be dragged.
        val item = items.getItemAt(viewHolder) ?: return 0
        // Rows the adapter cannot remove are not draggable.
        return if (items.canRemoveItem(item)) super.getDragDirs(recyclerView, viewHolder) else 0
    }

    /**
     * The adapter decides each move from both holders' current positions.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        items.canMoveItem(viewHolder.adapterPosition, target.adapterPosition)

    /**
     * Swipes do nothing; only drags are handled.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Called once the interaction ends, after the base resets the view, so the order is saved
        // once per drop.
        items.onDragFinished()
    }
}
