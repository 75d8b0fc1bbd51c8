package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem

/**
 * A list row that binds its own view holder, has a scrollbar section and reacts to clicks.
 */
abstract class HomeElement(launcher: LauncherComponent, viewType: Int) : AdapterItem(launcher, viewType) {
    /** The scrollbar section this row belongs to. */
    open fun getWidgetSize(): RowItem = RowItem(getViewType())

    /**
     * The scrollbar groups rows by getWidgetSize, which defaults to one section per view type.
     */
    override fun getSectionItem(): RowItem = getWidgetSize()

    open fun onItemClick(vh: BaseTileViewHolder, view: View) {}

    /**
     * Widget clicks go to onItemClick, which does nothing by default.
     */
    override fun onWidgetClick(holder: BaseTileViewHolder, view: View) = onItemClick(holder, view)
}
