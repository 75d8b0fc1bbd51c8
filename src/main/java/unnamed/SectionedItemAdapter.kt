/*
 * Supplies a popup list's RecyclerView from header and content items kept in a SortedList, whose
 * callbacks turn each insert, removal, move or change into adapter notifications. Items are
 * ordered by OrderedItem priority, then by index. Replacing the lists is diffed against the
 * current contents with isSameItem and areContentsEqual. An ItemTouchHelper, attached while the
 * adapter is bound, lets dismissable notifications be swiped away. Clicks go to the item under the
 * holder, and long presses do so only after enableDeviceMode.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationItem
import unnamed.TileAdapter.BaseTileViewHolder
import java.util.Collections

class SectionedItemAdapter(private val launcher: LauncherComponent, subAction: ActionsManager.SubAction, private var contentItems: List<AdapterItem>) : RecyclerView.Adapter<TileAdapter.BaseTileViewHolder>(), ItemDragHandler {
    /**
     * Setting header items rebuilds the whole list, and the SortedList diff notifies only the rows
     * that differ.
     */
    var headerItems: List<AdapterItem> = emptyList()
    set(value) {
        field = value
        refreshItems()
    }
    private val sortedItems = SortedList(AdapterItem::class.java, object : SortedList.Callback<AdapterItem>() {
        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)

        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        // Orders by priority first, then by position.
        override fun compare(o1: AdapterItem?, o2: AdapterItem?): Int {
            // Every item must be an OrderedItem; any other AdapterItem makes this cast throw.
            val first = o1 as OrderedItem
            val second = o2 as OrderedItem
            val delta = first.priority() - second.priority()
            // Example: priorities 1 and 2 give -1, so the first item sorts earlier; equal
            // priorities with indices 3 and 5 give -2.
            return if (delta == 0) first.getIndex() - second.getIndex() else delta
        }

        override fun areContentsTheSame(oldItem: AdapterItem, newItem: AdapterItem): Boolean {
            return oldItem.areContentsEqual(newItem)
        }

        override fun areItemsTheSame(item1: AdapterItem, item2: AdapterItem): Boolean {
            // Rows of different kinds (a shortcut, a notification, a suggested action) are never the same.
            return item1.javaClass == item2.javaClass && item1.isSameItem(item2)
        }
    })

    /**
     * Runs after sortedItems is initialized, so the constructor's contentItems are present before
     * the first bind.
     */
    init {
        refreshItems()
    }

    /** A swipe on a notification the user may clear cancels it. */
    val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START or ItemTouchHelper.END) {
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val item = getItemAt(viewHolder)
            // Returning 0 disables swiping for this row; otherwise the START and END directions
            // given to the constructor apply.
            return if (item is NotificationItem && item.isDismissable) super.getSwipeDirs(recyclerView, viewHolder) else 0
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            (getItemAt(viewHolder) as? NotificationItem)?.onSwiped()
        }
    }

    private val swipeHelper = ItemTouchHelper(swipeCallback)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        swipeHelper.attachToRecyclerView(recyclerView)
    }

    /** The popup's list takes the next popup's adapter: this one's swipes leave it. */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        swipeHelper.attachToRecyclerView(null)
    }

    // Falls back to a single placeholder item when there is nothing to show.
    private fun refreshItems() {
        val totalItems = headerItems.size + contentItems.size
        val items: List<AdapterItem>
        // Example: no header items and no content items give a single placeholder row, so the list
        // is never empty.
        if (totalItems == 0) {
            items = Collections.singletonList<AdapterItem>(EmptyPlaceholderItem(launcher))
        } else {
            items = ArrayList<AdapterItem>(totalItems)
            items.addAll(headerItems)
            items.addAll(contentItems)
        }
        // replaceAll diffs the new list against the current one and reports the changes through
        // the callback above.
        sortedItems.replaceAll(items)
    }

    fun hasFixedItems(): Boolean {
        return headerItems.isNotEmpty()
    }

    /**
     * SortedList merges an item that matches an existing one by areItemsTheSame instead of adding
     * a duplicate.
     */
    fun addItem(o: AdapterItem) {
        sortedItems.addAll(o)
    }

    fun refreshSelection() {}

    override fun onViewAttached(holder: RecyclerView.ViewHolder) {}

    private var deviceMode = false

    /**
     * An app's own popup: its rows (the app's shortcuts) take long presses.
     */
    fun enableDeviceMode() {
        deviceMode = true
    }

    override fun bindLongClickListener(holder: BaseTileViewHolder, view: View) {
        // The listener is set only at bind time, so rows bound before enableDeviceMode take no
        // long presses.
        if (!deviceMode) return
        view.setOnLongClickListener { v: View ->
            val index = holder.adapterPosition
            // When the holder no longer maps to an item, the press is reported as not consumed.
            if (index != RecyclerView.NO_POSITION) sortedItems[index].onLongClick(holder, v) else false
        }

    }

    override fun getItemCount(): Int {
        return sortedItems.size()
    }

    override fun onBindViewHolder(holder: BaseTileViewHolder, position: Int) {
        // Binds by the holder's current adapter position and skips the bind when that position is
        // NO_POSITION.
        val index = holder.adapterPosition
        if (index != RecyclerView.NO_POSITION) bindItem(holder, index)
    }

    override fun getItemViewType(position: Int): Int {
        return sortedItems[position].getViewType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseTileViewHolder {
        return TileAdapter.create(launcher, this, parent, viewType)
    }

    override fun canRemoveItem(item: AdapterItem): Boolean {
        return false
    }

    override fun onViewRecycled(holder: BaseTileViewHolder) {}
    override fun onViewDetached(holder: BaseTileViewHolder) {}
    override fun getItemAt(holder: RecyclerView.ViewHolder): AdapterItem? {
        val position = holder.adapterPosition
        // The size check guards against a stale position after removals and returns null instead
        // of throwing.
        return if (position != RecyclerView.NO_POSITION && position < sortedItems.size()) sortedItems[position] else null
    }

    override fun bindItem(holder: BaseTileViewHolder, index: Int) {
        sortedItems[index].bind(holder)
    }

    override fun bindClickListener(holder: BaseTileViewHolder, view: View) {
        // The item is looked up at click time, so a row that moved since binding still reaches its
        // current item.
        view.setOnClickListener {
            val item = getItemAt(holder)
            item?.onClick(holder, it)
        }
    }

    override fun setHolderSelected(holder: BaseTileViewHolder, selected: Boolean) {}
    override fun canMoveItem(from: Int, to: Int): Boolean {
        return false
    }
}
