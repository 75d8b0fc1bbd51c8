/*
 * Shows one notification as a row under a notification group row. The row takes its parent's item
 * id, position, span and level, so only its notification tells it apart from sibling rows. When a
 * preview tile attaches, the row resets the notification's children and registers that tile. Taps
 * and long presses on the expand button open the menu controller's popup for the shared item id.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import unnamed.AdapterItem
import unnamed.HeaderIconViewHolder
import unnamed.ItemViewHolder
import unnamed.NotificationGroupRow
import unnamed.TileAdapter

class ExpandableNotificationRow : ItemViewHolder {

    private val parentGroup: NotificationGroupRow
    private var level: Int
    private val owner: LauncherNotification

    /**
     * Passes the fixed value 4 and the parent's item id to the superclass. A parent that is itself
     * an ExpandableNotificationRow throws a RuntimeException, so rows never nest, and bit 1 is
     * OR-ed into the existing flags.
     */
    constructor(launcher: LauncherComponent, parent: NotificationGroupRow, notification: LauncherNotification, position: Int, spanCount: Int) : super(launcher, 4, position, spanCount, parent.getItemId()) {
        parentGroup = parent
        owner = notification
        level = parent.level
        if (parentGroup is ExpandableNotificationRow)
            throw RuntimeException()
        setFlags(getFlags() or 1)
    }

    /**
     * Used when there is no list position yet: the position is -1 and the span count is 0.
     */
    constructor(launcher: LauncherComponent, parent: NotificationGroupRow, notification: LauncherNotification)
            : this(launcher, parent, notification, -1, 0)

    constructor(launcher: LauncherComponent, parent: ItemViewHolder, notification: LauncherNotification)
            : this(launcher, parent, notification, parent.getPosition(), parent.getSpanCount())

    override fun onTileAttached(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.NotificationPreviewViewHolder)
        super.onTileAttached(holder)
        // Clearing first means earlier child entries are gone before this holder is added under
        // the row's item id.
        owner.clearChildren()
        owner.addChild(itemId, holder)
    }

    /** Shows the notification's title and icon. */
    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        super.bind(holder)
        owner.entry.bindToHolder(holder as HeaderIconViewHolder, false)
    }

    /** A tap on the expand button opens the app's popup. */
    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        if (view.id == R.id.expand_button) bindLongClickListener(holder, view)
    }

    /** The rows of one app share its id: a row is known by its notification. */
    override fun isSameAs(other: AdapterItem): Boolean = other is ExpandableNotificationRow && other.owner == owner

    fun getParentGroup(): NotificationGroupRow {
        return parentGroup
    }

    override fun setLevel(level: Int) {
        // The level is written to the parent group as well, but getLevel reads only this row's
        // copy, which was first taken from the parent at construction.
        parentGroup.level = level
        this.level = level
    }

    override fun getLevel(): Int {
        return level
    }

    fun getOwner(): LauncherNotification {
        return owner
    }

    fun addChildRow(holder: TileAdapter.BaseTileViewHolder) {
        // Unlike onTileAttached, this adds without clearing, and a holder of any other type makes
        // the cast throw ClassCastException.
        val childRow = holder as TileAdapter.NotificationPreviewViewHolder
        owner.addChild(childRow)
    }

    override fun bindLongClickListener(holder: TileAdapter.BaseTileViewHolder, view: View) {
        if (view.id != R.id.expand_button)
            super.bindLongClickListener(holder, view)
        else {
            val headerHolder = holder as HeaderIconViewHolder
            // The menu is keyed by the item id shared with the parent group and anchored to the
            // header's icon view.
            launcher.menuController.bindMenu(itemId, headerHolder.iconView)
        }
    }

    override fun onItemMove(from: Int, to: Int) {
        // A move toward the start (to a lower position) is forwarded only when the owner is not
        // draggable; moves in any other direction are always forwarded.
        if (to < from) {
            if (!owner.isDraggable(false))
                dragHandler.onMove(from)
        } else
            dragHandler.onMove(from)
    }
}
