package unnamed

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * First row of the widget picker: a header that tells what the list is for.
 */
class HeaderItem(launcher: LauncherComponent, context: Context) : HomeElement(launcher, 18) {
    /**
     * Binds nothing when the holder is not a section header holder.
     */
    override fun onBindViewHolderInternal(vh: BaseTileViewHolder) {
        (vh as? TileAdapter.SectionHeaderViewHolder)?.headerTextView?.text = context.getText(R.string.widget_picker_header)
    }
}
