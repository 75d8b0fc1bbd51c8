package dralalio.launcher.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import dralalio.launcher.util.LauncherUtils.isApi26OrLater

object ThemeUtils {

    /**
     * Reads a boolean attribute of the context's theme; an attribute the theme does not set
     * counts as false.
     */
    fun resolveBoolean(context: Context, attr: Int): Boolean {
        val value = TypedValue()
        // resolveAttribute returns false when the theme lacks the attribute. Passing true follows
        // references to the final value.
        return context.theme.resolveAttribute(attr, value, true) && value.data != 0
    }

    /**
     * Reads a colour attribute of the context's theme; an attribute the theme does not set reads
     * as transparent.
     */
    fun resolveColor(context: Context, attr: Int): Int {
        val values = context.obtainStyledAttributes(intArrayOf(attr))
        // Index 0 matches the single attribute that was requested.
        val color = values.getColor(0, Color.TRANSPARENT)
        // Recycled after the colour is read. Reading it after recycle would fail.
        values.recycle()
        return color
    }

    /**
     * true means dark icons on a light bar.
     */
    fun setLightStatusBar(light: Boolean, activity: Activity) {
        val decorView: View = activity.window.decorView
        val systemUiVisibility = decorView.systemUiVisibility
        // Sets or clears only the light-status-bar bit and keeps the other UI visibility flags.
        var flags = if (light) systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    else systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // The light navigation bar flag is only applied on API 26 and later, together with the
        // status bar flag.
        if (isApi26OrLater) {
            // Below API 26 the navigation bar bit is left as it was.
            flags = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    else flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }

        // The flags are written once, after both bits are set, so the bars change together.
        decorView.systemUiVisibility = flags
    }
}
