/*
 * Lists a widget section header followed by one preview item per provider info passed in, as
 * screen mode 15. The list is built in a ScrollbarAdapter on Dispatchers.Default, and its items,
 * sections and scroll index are then copied onto the screen.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ScrollbarAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecondaryWidgetPreviewScreen(launcher: LauncherComponent, private val widgetInfos: List<AppWidgetProviderInfo>): LauncherScreen(launcher, 15) {
    /**
     * Both bounds are read once from dimension resources in pixels when the screen is constructed.
     */
    val minPreviewHeight = launcher.context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_min_height)
    val maxPreviewHeight = launcher.context.resources.getDimensionPixelSize(R.dimen.widget_preview_secondary_max_height)

    override suspend fun updateHSIListAndScrollbarAsync() {
        // The adapter is built inside withContext. Items, sections and scroll index are applied
        // only after it returns, in that order.
        withContext(Dispatchers.Default) {
            ScrollbarAdapter(launcher, 30).apply {
                // Added before the previews so the section item comes first in the list.
                add(WidgetSectionItem(launcher, launcher.context))
                widgetInfos.forEach {
                    add(WidgetPreviewItem(launcher, this@SecondaryWidgetPreviewScreen, it))
                }
            }
        }.also {
            setItems(it.items)
            setSections(it.sections)
            setScrollIndex(it.scrollIndex)
        }
    }

    override fun getSummary(): CharSequence = context.getText(
        if (launcher.widgetManager.isReplaceMode) {
            R.string.pref_favorites_widget_replace
        }
        else {
            R.string.pref_favorites_widget
        }
    )
}
