package dralalio.launcher.scrollbar

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.util.ThemeUtils

/**
 * The frame of the home list (it holds the RecyclerView) over which the fast scroller is drawn.
 * The scroller takes its colours from the home theme through this view.
 */
class ScrollbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** True when the theme puts dark text on a light wallpaper. */
    fun isLightWallpaper(): Boolean = ThemeUtils.resolveBoolean(context, R.attr.isOnWallpaperDark)

    /**
     * Resolved from the theme on every call, so callers see the current theme's value.
     */
    fun getTextColorOnWallpaper(): Int = ThemeUtils.resolveColor(context, R.attr.textColorOnWallpaper)

    /**
     * A fully transparent value makes ScrollbarState skip the text shadow.
     */
    fun getTextShadowColorOnWallpaper(): Int =
        ThemeUtils.resolveColor(context, R.attr.textShadowColorOnWallpaper)
}
