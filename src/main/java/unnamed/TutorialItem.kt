package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** An item row that explains, on tap, how the item can be edited instead of opening it. */
open class TutorialItem(component: LauncherComponent, viewType: Int, item: TileItem) :
    AppShortcutItem(component, viewType, item) {

    val item: TileItem get() = itemInfo

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        super.bind(holder)
        // A drag handle, when the layout has one, gets the same tap as the row.
        holder.itemView.findViewById<View>(R.id.drag_handle)?.setOnClickListener { onItemClick(holder, it) }
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        // A tap never opens the item; it does nothing unless a subclass overrides onItemClick.
        onItemClick(holder, view)
    }

    open fun onItemClick(vh: TileAdapter.BaseTileViewHolder, view: View) {}
}
