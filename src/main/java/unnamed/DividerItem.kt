package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent

/** A blank separator row; [kind] tells the dividers of one list apart. */
class DividerItem(launcher: LauncherComponent, private val kind: Int) : AdapterItem(launcher, 10) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.SectionHeaderViewHolder)
        holder.headerTextView.text = null
        // INVISIBLE, not GONE, keeps the row's height so it still separates.
        holder.headerTextView.visibility = View.INVISIBLE
    }

    /**
     * Dividers of one kind match across rebuilds, whatever their text.
     */
    override fun isSameAs(other: AdapterItem): Boolean = other is DividerItem && other.kind == kind
}
