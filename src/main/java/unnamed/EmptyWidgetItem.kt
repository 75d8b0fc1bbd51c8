package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** The widget slot of the home screen while no widget is set; a tap opens the widget picker. */
class EmptyWidgetItem(launcher: LauncherComponent) : AdapterItem(launcher, 13) {

    override fun bind(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is TileAdapter.SectionHeaderViewHolder)
        holder.headerTextView.setText(R.string.home_widget_empty)
        // Set VISIBLE because the holder may come from a divider, which hides this text.
        holder.headerTextView.visibility = View.VISIBLE
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        launcher.messages.post(28)
    }

    override fun isSameAs(other: AdapterItem): Boolean = other is EmptyWidgetItem
}
