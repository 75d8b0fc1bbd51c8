package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.icon.BitmapIconDrawable
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LauncherUtils

/**
 * A row for one stored item (an app, a shortcut...): shows its icon and label, opens it on tap
 * and opens its details on long press.
 */
open class AppShortcutItem(
    launcher: LauncherComponent,
    viewType: Int,
    val itemInfo: ItemInfo,
    itemId: Long = IdGenerator.idFromRecord(itemInfo)
) : AdapterItem(launcher, viewType, itemId) {

    constructor(launcher: LauncherComponent, itemInfo: ItemInfo) : this(launcher, 0, itemInfo)

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        // Binding to any other holder type throws IllegalArgumentException.
        require(holder is HeaderIconViewHolder)
        holder.headerView.text = itemInfo.label
        itemInfo.setImageAsync(holder)
        // Layouts without the dot view are skipped through the safe call.
        holder.itemView.findViewById<View>(R.id.notification_dot)?.visibility =
            if (launcher.notifications.hasNotifications(itemInfo.packageUser)) View.VISIBLE else View.GONE
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        itemInfo.open(launcher, view, this, LauncherUtils.getViewTransitionOptions(view))
    }

    override fun onLongClick(holder: TileAdapter.BaseTileViewHolder, view: View): Boolean {
        launcher.detailsLauncher.beginTransition(view, this, itemInfo)
        return true
    }

    /**
     * Compares the stored item rather than the row id, so a rebuilt row for the same item still
     * counts as the same row.
     */
    override fun isSameAs(other: AdapterItem): Boolean = other is AppShortcutItem && other.itemInfo == itemInfo

    override fun areContentsEqual(other: AdapterItem): Boolean =
        other is AppShortcutItem && other.itemInfo == itemInfo && other.itemInfo.label == itemInfo.label &&
            sameIcon(other.itemInfo.icon, itemInfo.icon)

    /** A new icon (an icon pack, a custom icon) makes the row bind again; icons are compared by their pixels. */
    private fun sameIcon(a: Drawable?, b: Drawable?): Boolean =
        if (a is BitmapIconDrawable && b is BitmapIconDrawable) a.bitmap.sameAs(b.bitmap) else a === b

    override fun getSectionItem() = itemInfo.sortKey
}
