/*
 * Backs the home RecyclerView with a snapshot list of rows. setTiles replaces the list and redraws
 * everything, while submitTiles runs DiffUtil against the previous snapshot so only changed rows
 * are notified. The companion's create picks a holder class for each view type. Every holder sends
 * its taps back through the adapter, acting as its ItemDragHandler, which looks up the row at the
 * holder's current position when the tap happens. Decisions about removing and moving rows, and
 * saving the order after a drag, are passed on to the launcher's layoutManager.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.widget.WidgetTileViewHolder

/**
 * The home list adapter: holds the rows of the current mode, creates a holder per view type,
 * binds each row and hands taps to the row.
 */
class TileAdapter(private val launcher: LauncherComponent) : RecyclerView.Adapter<TileAdapter.BaseTileViewHolder>(), ItemDragHandler {

    /**
     * Always a fresh ArrayList made by the adapter. Later changes to a list a caller passed in
     * therefore never alter the rows it reports.
     */
    var tiles: List<Tile> = emptyList()
        private set

    /** The list this adapter is shown in, while attached. */
    var recyclerView: RecyclerView? = null
        private set

    override fun onAttachedToRecyclerView(view: RecyclerView) {
        recyclerView = view
    }

    /**
     * Only clears the reference when the same list detaches. A late detach from an earlier list
     * keeps the reference to the list attached since.
     */
    override fun onDetachedFromRecyclerView(view: RecyclerView) {
        if (recyclerView === view) recyclerView = null
    }

    /** Replaces every row at once. */
    fun setTiles(list: List<Tile>) {
        // Copies the caller's list, then notifies a full change. Every visible row is rebound,
        // even when nothing in it changed.
        tiles = ArrayList(list)
        notifyDataSetChanged()
    }

    /** Replaces the rows and notifies only the rows that changed. */
    fun submitTiles(list: List<Tile>) {
        // The old snapshot is captured before tiles is reassigned, because the diff callback
        // compares old and new positions side by side.
        val old = tiles
        val new = ArrayList(list)
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            // Rows count as the same by isSameItem, and only those pairs have their contents
            // compared. For example, old [A, B] and new [B, A'] give a move, plus a change for A
            // if areContentsEqual is false.
            override fun areItemsTheSame(o: Int, n: Int) = old[o].isSameItem(new[n])
            override fun areContentsTheSame(o: Int, n: Int) = old[o].areContentsEqual(new[n])
        })
        // The new list is installed before the updates are dispatched, so rows rebound in response
        // to the notifications already read the new list through getItemCount and bindItem.
        tiles = new
        diff.dispatchUpdatesTo(this)
    }

    /** Shows the filtered rows, or a single placeholder row when nothing is left. */
    fun fillEmptyList(filtered: List<Tile>) {
        // An empty result still yields one row, so filtering down to no matches shows a single
        // EmptyPlaceholderItem instead of a blank list.
        submitTiles(if (filtered.isEmpty()) listOf(EmptyPlaceholderItem(launcher)) else filtered)
    }

    fun clear() {
        setTiles(emptyList())
    }

    /** Swaps two rows in place; the caller notifies the move. */
    fun swapTiles(from: Int, to: Int) {
        // Swaps in a copy rather than in place, so a list handed out earlier through tiles stays
        // as it was. Both indices must be in range, or Collections.swap throws
        // IndexOutOfBoundsException.
        val list = ArrayList(tiles)
        java.util.Collections.swap(list, from, to)
        tiles = list
    }

    /**
     * Looks only at the two row kinds that carry an item and compares that item. The result is -1
     * when no row holds it.
     */
    fun findTileIndex(item: TileItem): Int = tiles.indexOfFirst {
        (it is AppShortcutItem && it.itemInfo == item) || (it is TileTapAction && it.item == item)
    }

    /** A dragged row was dropped: the mode saves the new order. */
    fun onDragFinished() {
        launcher.layoutManager.savePinnedOrder()
    }

    override fun getItemCount(): Int = tiles.size

    override fun getItemViewType(position: Int): Int = tiles[position].getViewType()

    override fun getItemId(position: Int): Long = tiles[position].getItemId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseTileViewHolder =
        create(launcher, this, parent, viewType)

    override fun onBindViewHolder(holder: BaseTileViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onViewAttachedToWindow(holder: BaseTileViewHolder) {
        onViewAttached(holder)
    }

    override fun onViewDetachedFromWindow(holder: BaseTileViewHolder) {
        onViewDetached(holder)
    }

    override fun onViewRecycled(holder: BaseTileViewHolder) {
        // Icon holders get a null pending job when their view is recycled. Other holder types need
        // nothing here.
        if (holder is HeaderIconViewHolder) holder.setPendingJob(null)
    }

    override fun onViewAttached(holder: RecyclerView.ViewHolder) {}

    override fun onViewDetached(holder: BaseTileViewHolder) {}

    override fun getItemAt(holder: RecyclerView.ViewHolder): AdapterItem? {
        // adapterPosition is NO_POSITION while an update is pending, and it can also lie past the
        // end of a list that just shrank. Both cases give null, so the tap or check is dropped.
        val position = holder.adapterPosition
        return if (position != RecyclerView.NO_POSITION && position < tiles.size) tiles[position] else null
    }

    override fun bindItem(holder: BaseTileViewHolder, index: Int) {
        tiles[index].bind(holder)
    }

    override fun bindClickListener(holder: BaseTileViewHolder, view: View) {
        // The row is looked up at tap time rather than captured at bind time. After moves and
        // diffs, the tap reaches whichever row now sits at the holder's position.
        view.setOnClickListener { v -> getItemAt(holder)?.onClick(holder, v) }
    }

    override fun bindLongClickListener(holder: BaseTileViewHolder, view: View) {
        // When the holder has no current row, the long press is reported as not consumed, so the
        // view's default handling can go on.
        view.setOnLongClickListener { v -> getItemAt(holder)?.onLongClick(holder, v) ?: false }
    }

    override fun setHolderSelected(holder: BaseTileViewHolder, selected: Boolean) {
        holder.itemView.isActivated = selected
    }

    override fun canRemoveItem(item: AdapterItem): Boolean = launcher.layoutManager.isEditable(item)

    override fun canMoveItem(from: Int, to: Int): Boolean = launcher.layoutManager.canMoveItem(from, to)

    /**
     * A holder wires its view's taps through the adapter that created it, so the tap reaches the
     * item bound at the holder's current position.
     */
    open class BaseTileViewHolder(
        protected val launcher: LauncherComponent,
        private val dragHandler: ItemDragHandler,
        view: View,
        highPerformance: Boolean = true
    ) : RecyclerView.ViewHolder(view) {
        // Runs during the base constructor, before any subclass fields are set. This is only safe
        // because the listeners resolve the row later, when tapped.
        init {
            dragHandler.bindClickListener(this, view)
            dragHandler.bindLongClickListener(this, view)
        }

        // False when the holder has no current row, for example while its position is pending.
        fun canRemove(): Boolean = dragHandler.getItemAt(this)?.let { dragHandler.canRemoveItem(it) } ?: false
    }

    /** Icon, title and one secondary action text. */
    class InfoTileViewHolder(launcher: LauncherComponent, dragHandler: ItemDragHandler, view: View) :
        HeaderIconViewHolder(launcher, dragHandler, view, enableIcon = false) {
        val action1Text: TextView = view.requireViewById(R.id.action1_text)
    }

    /** A notification: its title (and text when expanded) in the header, and its icon. */
    class NotificationTileViewHolder(launcher: LauncherComponent, dragHandler: ItemDragHandler, view: View) :
        HeaderIconViewHolder(launcher, dragHandler, view, enableIcon = false)

    /** One preview row of an expanded notification group; its expand button is tapped through the adapter. */
    class NotificationPreviewViewHolder(launcher: LauncherComponent, dragHandler: ItemDragHandler, view: View) :
        HeaderIconViewHolder(launcher, dragHandler, view, enableIcon = false) {
        init {
            // Adds a second click target. A tap on the expand button reaches the same row's
            // onClick as a tap on the whole view, with the button passed as the view.
            dragHandler.bindClickListener(this, view.requireViewById(R.id.expand_button))
        }
    }

    class SectionHeaderViewHolder(launcher: LauncherComponent, dragHandler: ItemDragHandler, view: View) :
        BaseTileViewHolder(launcher, dragHandler, view) {
        val headerTextView: TextView = view.requireViewById(R.id.header_text_view)
    }

    /** The home-screen widget: its host view sits in [frame]. */
    class WidgetViewHolder(launcher: LauncherComponent, dragHandler: ItemDragHandler, val frame: FrameLayout) :
        BaseTileViewHolder(launcher, dragHandler, frame)

    companion object {
        fun create(launcher: LauncherComponent, dragHandler: ItemDragHandler, parent: ViewGroup, viewType: Int): BaseTileViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            fun inflate(layout: Int) = inflater.inflate(layout, parent, false)
            // Several view types share a holder class. For example, 8, 9, 10, 13, 18, 19 and 20
            // all get a section header, and any type not listed falls back to an icon holder on
            // tile_app.
            return when (viewType) {
                2 -> ActionsViewHolder(launcher, dragHandler, inflate(R.layout.tile_clock))
                6 -> AddItemViewHolder(launcher, dragHandler, inflate(R.layout.tile_media))
                4 -> NotificationPreviewViewHolder(launcher, dragHandler, inflate(R.layout.tile_notification))
                1 -> NotificationTileViewHolder(launcher, dragHandler, inflate(R.layout.tile_app))
                3 -> InfoTileViewHolder(launcher, dragHandler, inflate(R.layout.tile_info))
                8 -> SectionHeaderViewHolder(launcher, dragHandler, inflate(R.layout.tile_section_header))
                11 -> HeaderIconViewHolder(launcher, dragHandler, inflate(R.layout.tile_drag))
                // Type 14 gets a bare frame instead of an inflated layout. It is full width and
                // wraps its content, so the row is sized by whatever is added to it at bind time.
                14 -> WidgetViewHolder(launcher, dragHandler, FrameLayout(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                })
                17 -> WidgetTileViewHolder(launcher, dragHandler, inflate(R.layout.tile_widget_preview))
                16 -> WidgetPreviewViewHolder(launcher, dragHandler, inflate(R.layout.tile_app), false)
                // Unlike the other branches, this holder receives the parent itself and builds its
                // own view.
                22 -> SearchTileViewHolder(launcher, dragHandler, parent)
                9, 10, 13, 18, 19, 20 -> SectionHeaderViewHolder(launcher, dragHandler, inflate(R.layout.tile_section_header))
                else -> HeaderIconViewHolder(launcher, dragHandler, inflate(R.layout.tile_app))
            }
        }
    }
}
