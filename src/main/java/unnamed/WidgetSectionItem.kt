package unnamed

import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * First row of the widget list of one app: a section header over the app's widgets.
 */
class WidgetSectionItem(launcher: LauncherComponent, context: Context) : HomeElement(launcher, 19) {
    /**
     * Any other holder type is skipped by the as? cast and gets no text.
     */
    override fun onBindViewHolderInternal(vh: BaseTileViewHolder) {
        (vh as? TileAdapter.SectionHeaderViewHolder)?.headerTextView?.text = context.getText(R.string.widget_picker_section)
    }
}
