/*
 * Builds a home tile that stands for all widgets of one app, showing the preview of the widget
 * with the largest minimum area. Binding sizes the preview view at once. It then loads the label,
 * a widget-count text, the preview image and the app icon on the IO dispatcher, and passes them to
 * the holder only if the job is still active and the holder still exists. A click adds the widget
 * directly when the app has just one. Otherwise it pushes a screen listing them all.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.RowItem
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.logError
import dralalio.launcher.widget.WidgetTileViewHolder
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetPrimaryPreview(component: LauncherComponent, private val host: PrimaryWidgetPreviewScreen, private val appInfo: ApplicationInfo, list: List<AppWidgetProviderInfo>) : HomeElement(component, 17) {

    private val label: CharSequence = appInfo.loadLabel(host.packageManager)
    private val title: String = host.labelNormalizer.normalize(label)
    private val widgetSize: RowItem = RowItem.create(title)
    /**
     * Sorted largest area first, so primaryInfo is the largest widget; an empty list makes first()
     * throw.
     */
    private val widgets: List<AppWidgetProviderInfo> = list.sortedWith(AreaComparator)
    private val primaryInfo: AppWidgetProviderInfo = widgets.first()

    override fun getWidgetSize(): RowItem {
        return widgetSize
    }

    fun getTitle(): String {
        return title
    }

    override fun onBindViewHolderInternal(vh: BaseTileViewHolder) {
        require(vh is WidgetTileViewHolder)
        val info = primaryInfo
        val ss = info.minHeight * FavoritesLayoutMetrics.density
        // Height-to-width ratio; the max with 1 keeps the divisor nonzero when minWidth is 0.
        val ra = ss / max(info.minWidth * FavoritesLayoutMetrics.density, 1.0f)
        val view = vh.getPreviewView()
        // Clamp the preview height between the host's limits
        KotlinUtil.let {
            val min = host.minPreviewHeight
            val max = host.maxPreviewHeight
            if (max < min) throw ArithmeticException("max ($max) < min ($min)")
            // Example: minHeight 100, minWidth 50, density 2 gives ss 200 and ra 2, so 200 × 0.25
            // × 2 = 100 before clamping. A ratio below 1 counts as 1, so wide widgets get a
            // quarter of their scaled height.
            LauncherUtils.setViewHeight(view, Math.max(min, Math.min((ss * 0.25 * Math.max(1.0f, ra)).toInt(), max)))
        }
        // A weak reference, so the coroutine does not keep the view holder strongly reachable
        // while loading.
        val reference = WeakReference(vh)
        vh.showLoading()
        vh.setLoadJob(launcher.launch() {
            class PreviewData(val title: CharSequence, val amountText: CharSequence, val previewImage: Drawable?, val icon: Drawable?)

            val data = withContext(Dispatchers.IO) {
                val amountText = context.getResources().getQuantityString(R.plurals.widgets_amount, widgets.size, widgets.size)
                val appPreview = try {
                    // Falls back to the widget icon when there is no preview image; any exception
                    // is logged and leaves the preview null.
                    primaryInfo.loadPreviewImage(context, 0)?: primaryInfo.loadIcon(context, 0)
                } catch (e: Exception) {
                    e.logError()
                    null
                }
                PreviewData(label, amountText, appPreview, appInfo.loadIcon(host.packageManager))
            }
            // A cancelled job must not write its results into the holder.
            if (!isActive) return@launch

            val vh = (reference.get() as? WidgetTileViewHolder)
                    ?: return@launch
            vh.showPreview(data.title, data.amountText, data.previewImage, data.icon)
        })
    }

    override fun onItemClick(vh: BaseTileViewHolder, view: View) {
        if (widgets.size == 1) {
            launcher.widgetManager.addWidget(primaryInfo)
        } else {
            val screen = SecondaryWidgetPreviewScreen(launcher, widgets)
            // Pushed, so that back returns to this list.
            launcher.screenStack.push(screen)
        }
    }

    object AreaComparator : Comparator<AppWidgetProviderInfo> {
        override fun compare(info1: AppWidgetProviderInfo, info2: AppWidgetProviderInfo): Int {
            val area1 = info1.minWidth * info1.minHeight
            val area2 = info2.minWidth * info2.minHeight
            // Positive when info2 has the larger area, which puts larger widgets first.
            return area2 - area1
        }
    }

}
