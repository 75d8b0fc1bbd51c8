package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** The single row a list shows when it has nothing else. */
class EmptyPlaceholderItem(launcher: LauncherComponent) : AdapterItem(launcher, 9, 262783L), OrderedItem {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.SectionHeaderViewHolder)
        holder.headerTextView.setText(R.string.list_empty)
    }

    /**
     * Always first in its list.
     */
    override fun getIndex(): Int = 0

    /**
     * Any two placeholders match, so a rebuild keeps the same row.
     */
    override fun isSameAs(other: AdapterItem): Boolean = other is EmptyPlaceholderItem
}
