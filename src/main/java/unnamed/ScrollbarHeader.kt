package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** The first row of a select screen: how many apps there are to pick from. */
class ScrollbarHeader(launcher: LauncherComponent, private val count: Int) : AdapterItem(launcher, 20, 262781L) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.SectionHeaderViewHolder)
        // The count picks the plural form and also fills in the number.
        holder.headerTextView.text = context.resources.getQuantityString(R.plurals.select_apps, count, count)
        holder.headerTextView.visibility = View.VISIBLE
    }

    override fun isSameAs(other: AdapterItem): Boolean = other is ScrollbarHeader

    /**
     * Any two headers are the same row; it is redrawn only when the count differs.
     */
    override fun areContentsEqual(other: AdapterItem): Boolean = other is ScrollbarHeader && other.count == count
}
