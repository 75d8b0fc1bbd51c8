/*
 * Holds the state of one placed app widget and turns it into a host view size. The constructor
 * copies the stored entry through bindState. updateFromProviderInfo then sets the minimum resize
 * sizes, which also recomputes height, and applyMaxHeight can override height. updateWidgetSize
 * combines these with the root view's width, margin style and width percentage to size the host
 * view in pixels and post the same size in dp. It does this once, until applyMaxHeight or force
 * asks again.
 */
package unnamed

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.sql.SqlRecord
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.ActivityKey
import dralalio.launcher.util.ActivityLaunchHelper
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SwitchCaseException

class WidgetTile(
        appComponent: AppComponent,
        entry: WidgetEntry
) : ItemInfo(appComponent, PackageUserKey(appComponent, entry.packageName, entry.user), SqlRecord(entry.id, 1)) {

    /**
     * Identifies the widget provider by this item's package and user plus the entry's class name.
     */
    val providerKey: ActivityKey = ActivityKey(packageUser, entry.className)

    /**
     * Set after a size has been pushed to the host view; cleared by applyMaxHeight so the next
     * updateWidgetSize recomputes.
     */
    private var sizeApplied = false
    var intent: Intent? = null

    var widgetId: Int = 0

    /**
     * Widget width in percent of the available width
     */
    private var widthPercent: Int = 0

    private var width: Int = 0

    var height: Int = 0
        private set

    var minHeight: Int = 0 // minimal content height provided by AppWidgetProviderInfo
        private set
    private var minResizeWidth: Int = 0 // at least R.dimen.widget_min_resize_width
    private var minResizeHeight: Int = 0 // clamped to the widget resize height dimensions
        set(value) {
            field = value
            // the height is the larger of the minimal resize height and maxHeight
            height = Math.max(value, maxHeight)
        }

    private var maxHeight: Int = 0
    private var flags: Int = 0

    var marginStyle: Int = 0

    var lastWidth: Int = 0

    /**
     * Read from the context on every access, so conversions follow the current display metrics.
     */
    private val density: Float get() = getContext().resources.displayMetrics.density

    /**
     * Passes the same dp size as both minimum and maximum, so the widget is given one exact size.
     */
    private class WidgetSizeRunnable(
            private val view: AppWidgetHostView,
            private val widthDp: Int,
            private val heightDp: Int
    ) : Runnable {
        override fun run() {
            view.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }
    }

    init {
        widgetId = entry.widgetId

        // bindState requires the entry's widgetId to equal widgetId, which is why widgetId is
        // assigned first.
        bindState(entry)
    }

    /**
     * True only when every requested bit is set: with flags 0b101, hasFlags(0b001) is true and
     * hasFlags(0b011) is false; hasFlags(0) is always true.
     */
    fun hasFlags(flags: Int) = this.flags.and(flags) == flags

    fun resetFlags() {
        flags = 0
    }

    fun isFlagsEmpty() = flags == 0

    fun setFlags(flags: Int, set: Boolean) {
        val value = if (set) this.flags.or(flags) else this.flags.and(flags.inv())
        this.flags = value
    }

    /**
     * Replaces height directly, even below minResizeHeight, until the next minResizeHeight
     * assignment recomputes it.
     */
    fun applyMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
        height = maxHeight
        sizeApplied = false
    }

    /**
     * Stores the current height in dp.
     */
    fun saveHeight() {
        // Height is stored in dp and truncated: 301 px at density 2 is saved as 150.
        getLauncher().database.widgetDao().updateHeight(dbItem.id, (height / density).toInt())
    }

    fun clampToResizeHeight(heightPx: Int): Int {
        val min = minResizeHeight
        val max = getContext().resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        if (max < min) {
            throw ArithmeticException("max ($max) < min ($min)")
        }
        // With min 200 and max 600, an input of 800 gives 600 and an input of 100 gives 200.
        return Math.max(min, Math.min(heightPx, max))
    }

    fun bindState(entry: WidgetEntry) {
        require(entry.widgetId == widgetId) { "Widget id doesn't match" }

        // The entry stores height in dp and it is converted to pixels here; height itself is not
        // changed by bindState.
        maxHeight = (entry.heightDp * density).toInt()
        widthPercent = entry.percent
        flags = entry.flags
        marginStyle = entry.marginStyle
        bindItemInfo(entry.id, entry.parentId, entry.position, null, 0, ScrollbarSection.NONE, 0, 0)
    }

    fun updateFromProviderInfo(info: AppWidgetProviderInfo) {
        val res = getContext().resources

        minResizeWidth = Math.max(info.minResizeWidth,
                res.getDimensionPixelSize(R.dimen.widget_min_resize_width))

        minResizeHeight = info.minResizeHeight.coerceIn(
                res.getDimensionPixelSize(R.dimen.widget_min_resize_height),
                res.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        )

        minHeight = info.minHeight
    }

    fun updateWidgetSize(rootView: View, widgetView: AppWidgetHostView, force: Boolean) {
        if (!sizeApplied || force) {
            // Returns without marking the size applied, so a later call tries again.
            if (rootView.width <= 0) {
                ActivityLaunchHelper.reportException(
                        RuntimeException("Root view width is zero. Aborting updating widget size")
                )
                return
            }

            // Fails if updateFromProviderInfo has not run, since minResizeWidth and
            // minResizeHeight start at 0.
            check(minResizeWidth > 0 && minResizeHeight > 0 && rootView.width > 0 && height > 0) {
                ("At least one widget dimension is invalid (<= 0): "
                        + "containerWidth=" + rootView.width
                        + ", minResizeWidth=" + minResizeWidth
                        + ", minResizeHeight=" + minResizeHeight
                        + ", height=" + height)
            }

            val rootParams = rootView.layoutParams as ViewGroup.MarginLayoutParams
            // Adds back the current margins to get the full width before this method's margins are
            // applied, so repeated calls start from the same total.
            val rootWidth = rootView.width + rootParams.marginStart + rootParams.marginEnd

            // Margin styles 0 and 1 use the tile horizontal margin on both sides,
            // margin style 2 uses no margin.
            val (startMargin, endMargin) = when (marginStyle) {
                0, 1 ->
                    // Apply horizontal margins
                    Pair(
                            getContext().resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin),
                            getContext().resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
                    )

                2 -> {
                    Pair(0, 0)
                }

                else -> throw SwitchCaseException(marginStyle)
            }

            with(rootParams) {
                marginStart = startMargin
                marginEnd = endMargin
            }

            rootView.layoutParams = rootParams

            // Example: a root width of 1000 with 16 px margins gives rootWidth 1032. With 24 px
            // tile margins and no padding, limitWidth is 984. At 50 percent with minResizeWidth
            // 300, width is max(492, 300) = 492.
            val limitWidth = rootWidth - startMargin - endMargin - (rootView.paddingStart + rootView.paddingEnd)

            // Compute final widget width using provided percentage, at least min(limitWidth, minResizeWidth)
            width = Math.max(
                    (widthPercent / 100.0f * limitWidth).toInt(),
                    Math.min(limitWidth, minResizeWidth)
            )

            // Widget size options are given in dp
            val widthDp: Int = (width / density).toInt()
            // Both dp values truncate, so 492 px at density 2 gives widthDp 246.
            val heightDp: Int = (height / density).toInt()

            // Handler() binds to the calling thread's looper, so the size update runs on that
            // thread after this method returns.
            val handler = Handler()
            handler.post(WidgetSizeRunnable(
                    view = widgetView,
                    widthDp = widthDp,
                    heightDp = heightDp
            ))

            sizeApplied = true

            // Apply full size of the final widget to the view
            widgetView.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    override fun open(
            launcher: LauncherComponent,
            v: View?,
            iv: AdapterItem?,
            opts: Bundle?
    ) {
        // Widget tiles cannot be opened through this path; any call throws.
        throw UnsupportedOperationException()
    }

    override fun isMovable(): Boolean = false

    override val isAvailable: Boolean
        get() = widgetId != 0

    override val banner: Drawable?
        get() = null

}
