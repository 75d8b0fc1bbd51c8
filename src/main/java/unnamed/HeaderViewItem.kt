/*
 * Wraps a RowItem as an adapter item created with 8 and an id derived from that row, and binds the
 * row's title into a section header view.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.IdGenerator
import unnamed.TileAdapter.BaseTileViewHolder
import unnamed.TileAdapter.SectionHeaderViewHolder

class HeaderViewItem(
    component: LauncherComponent,
    private val sectionItem: RowItem
) :
    AdapterItem(
        component, 8, IdGenerator.idForScrollItem(sectionItem)
    ) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HeaderViewItem) return false
        // Two headers are equal only when the superclass check passes and they wrap equal rows.
        return if (!super.equals(other)) false else sectionItem == other.sectionItem
    }

    override fun hashCode(): Int {
        // This hashes only the row, which stays consistent with equals because equal headers
        // always hold equal rows.
        return sectionItem.hashCode()
    }

    override fun getSectionItem(): RowItem {
        return sectionItem
    }

    override fun isSameAs(other: AdapterItem): Boolean {
        // Two separate wrappers of equal rows therefore count as the same item.
        return this == other
    }

    override fun bind(holder: BaseTileViewHolder) {
        // Any other holder type fails with IllegalArgumentException before the view is touched.
        require(holder is SectionHeaderViewHolder)

        holder.headerTextView.text = sectionItem.title
        holder.headerTextView.visibility = View.VISIBLE
    }
}
