package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent

/**
 * A spacer row at the top of a list that carries the layout values it was built from; a new
 * value makes a new row, so the list rebinds it.
 */
class ObjectHolder<T>(launcher: LauncherComponent, val value: T) : AdapterItem(launcher, 19, 262782L) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.SectionHeaderViewHolder)
        holder.headerTextView.text = null
        // INVISIBLE, not GONE, so the row keeps its height as a spacer.
        holder.headerTextView.visibility = View.INVISIBLE
    }

    /**
     * Every holder has the same fixed id, so any two are the same row; only a changed value makes
     * it rebind.
     */
    override fun isSameAs(other: AdapterItem): Boolean = other is ObjectHolder<*>

    override fun areContentsEqual(other: AdapterItem): Boolean = other is ObjectHolder<*> && other.value == value
}
