package unnamed

import android.view.View
import dralalio.launcher.core.LauncherComponent

/** The widget slot of the home screen holding [widget]. */
class WidgetAdapterItem(launcher: LauncherComponent, private val widget: WidgetTile) : AdapterItem(launcher, 14) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.SectionHeaderViewHolder)
        holder.headerTextView.text = widget.label
        holder.headerTextView.visibility = View.VISIBLE
    }

    override fun isSameAs(other: AdapterItem): Boolean = other is WidgetAdapterItem && other.widget == widget
}
