package dralalio.launcher.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.WindowInsets
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * The home window's layout metrics: the system bar insets, the toolbar's sizes, the list's content
 * size and column count, and the fast scroller's track geometry. Listeners hear each change.
 */
class FavoritesLayoutMetrics(dependencies: LauncherComponent.Dependencies) {

    interface MetricsListener {
        fun onMetricsChanged(metrics: FavoritesLayoutMetrics)
    }

    private val resources = dependencies.context.resources
    val preferences = dependencies.preferences
    private val listeners = mutableListOf<MetricsListener>()

    var topInset = 0
        private set
    var bottomInset = 0
        private set
    /**
     * The theme's actionBarSize is used when the theme defines it, else the toolbar_height
     * dimension.
     */
    val actionBarSize: Int = TypedValue().let {
        if (dependencies.context.theme.resolveAttribute(android.R.attr.actionBarSize, it, true))
            TypedValue.complexToDimensionPixelSize(it.data, resources.displayMetrics)
        else resources.getDimensionPixelSize(R.dimen.toolbar_height)
    }
    val headerOffset: Int = resources.getDimensionPixelSize(R.dimen.toolbar_header_offset)
    var contentHeight = 0
    var contentWidth = 0
    /**
     * The saved column count, or 1 when none is saved.
     */
    var columnCount = preferences.getInt(KEY_COLUMN_COUNT, 1)
        private set
    var isHomeVisible = false
        private set

    fun register(listener: MetricsListener, notifyNow: Boolean) {
        // Registering the same listener twice keeps one entry. With notifyNow it hears the current
        // metrics even when already registered.
        if (!listeners.contains(listener)) listeners.add(listener)
        if (notifyNow) listener.onMetricsChanged(this)
    }

    fun unregister(listener: MetricsListener) {
        listeners.remove(listener)
    }

    /**
     * Takes the system bar insets; true when they changed.
     */
    @Suppress("DEPRECATION")
    fun applyInsets(insets: WindowInsets): Boolean {
        // Compared before overwriting, so listeners hear only real changes.
        val changed = topInset != insets.systemWindowInsetTop || bottomInset != insets.systemWindowInsetBottom
        topInset = insets.systemWindowInsetTop
        bottomInset = insets.systemWindowInsetBottom
        if (changed) applyChanges()
        return changed
    }

    /**
     * Saves the count but tells no listener; applyChanges does that.
     */
    fun setColumnCount(count: Int) {
        columnCount = count
        preferences.edit().putInt(KEY_COLUMN_COUNT, count).apply()
    }

    fun applyChanges() {
        // Iterates over a copy, so a listener may unregister itself during the callback.
        listeners.toList().forEach { it.onMetricsChanged(this) }
    }

    fun setHomeVisible(visible: Boolean) {
        isHomeVisible = visible
    }

    fun onPause() {
        isHomeVisible = false
    }

    fun onDestroy() {
        listeners.clear()
    }

    /**
     * With topInset 24, actionBarSize 56 and headerOffset 8, this is 80 and topPadding is 88.
     */
    val actionBarHeight: Int get() = topInset + actionBarSize

    /**
     * With contentHeight 1000 and topInset 24, this is 1024.
     */
    val measuredHeight: Int get() = topInset + contentHeight

    val topPadding: Int get() = topInset + actionBarSize + headerOffset

    /**
     * The length of a fast scroller track that holds this many sections.
     */
    fun getScrollbarSectionOffset(sectionCount: Int): Int =
        sectionCount * resources.getDimensionPixelSize(R.dimen.scrollbar_section_height)

    /**
     * Where a track of this length starts when centred between min and max.
     */
    fun computeCenteredX(min: Int, max: Int, length: Int): Int = min + (max - min - length) / 2

    /**
     * The most height a sheet may take: the window below the toolbar, above the bottom inset.
     */
    fun getDefaultTopPadding(): Int = measuredHeight - topPadding - bottomInset

    /**
     * Where a sheet of this height starts so that it is centred on the screen y [position], kept
     * below the toolbar and above the bottom inset.
     */
    fun computeCenteredY(position: Int, height: Int): Int =
        maxOf(topPadding, minOf(position - height / 2, measuredHeight - bottomInset - height))

    companion object {
        private const val KEY_COLUMN_COUNT = "dralalio.launcher.key.COLUMN_COUNT"

        // The system resources' density, independent of any context's configuration.
        val density: Float get() = Resources.getSystem().displayMetrics.density
    }
}
