/*
 * Binds a widget-picker tile. The preview area is sized from the widget's minimum size, then the
 * label and preview image are loaded on the IO dispatcher and set on the holder. Clicking the tile
 * asks the widget manager to add this widget.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.view.View
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

class WidgetPreviewItem(
    launcherContext: LauncherContext,
    private val screen: SecondaryWidgetPreviewScreen,
    private val info: AppWidgetProviderInfo
) : AdapterItem(launcherContext, 16) {
    override fun onBindViewHolderInternal(holder: TileAdapter.BaseTileViewHolder) {
        require(holder is WidgetPreviewViewHolder)
        val wideDimen = (info.minHeight * FavoritesLayoutMetrics.density)
        // Clamped to at least 1 so a zero minWidth cannot divide by zero.
        val i = (info.minWidth * FavoritesLayoutMetrics.density).coerceAtLeast(1f)
        val f = wideDimen / i
        val minHeight = screen.minPreviewHeight
        // Example: minHeight 100, minWidth 50, density 2 gives 200/100 = 2, so 200*0.5*2 = 200
        // before clamping to the screen's range. Wide widgets (ratio below 1) get half their
        // scaled height.
        val previewHeight = (wideDimen * 0.5 * max(1f, f)).toInt()
        val maxHeight = screen.maxPreviewHeight
        if (maxHeight < minHeight) {
            throw ArithmeticException("max ($maxHeight) < min ($minHeight)")
        }
        LauncherUtils.setViewHeight(holder.iconView, max(minHeight, min(previewHeight, maxHeight)))
        if (holder.isTextAndIconReady("", null)) {
            return
        }
        // The coroutine holds only a weak reference, so a slow load does not keep the holder
        // alive.
        val holderRef: WeakReference<WidgetPreviewViewHolder> = WeakReference(holder)
        holder.setPendingJob(launcher.launch {
            val labelAndDrawable =
                withContext(Dispatchers.IO) {
                    Pair(launcher.labelFormatter.format(info.loadLabel(context.packageManager), info.profile),
                        info.loadPreviewImage(context, 0) ?: info.loadIcon(context, 0))
                }
            // Results are applied only if the job was not cancelled while loading.
            if (isActive) {
                val labelIconHolder = holderRef.get()
                labelIconHolder?.setTextAndIcon(labelAndDrawable.first, labelAndDrawable.second)
            }
        })
    }

    override fun onWidgetClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        launcher.widgetManager.addWidget(info)
    }
}
