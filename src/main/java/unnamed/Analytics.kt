package unnamed

import android.app.Activity
import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * Usage events (settings opened, custom icon set...), counted on the device while the user allows
 * it; the counts go out only in a usage dump the user sends.
 */
class Analytics(private val launcher: LauncherComponent) {

    /**
     * The counts live apart from launcher.preferences, so clearing them leaves the enabled flag
     * untouched.
     */
    private val counts = launcher.appContext.getSharedPreferences("analytics", Context.MODE_PRIVATE)

    /**
     * Counting is on until the user denies it.
     */
    val isEnabled: Boolean get() = launcher.preferences.getBoolean(KEY_ENABLED, true)

    fun logEvent(name: String) {
        if (!isEnabled) return
        // An event seen for the first time counts 1.
        counts.edit().putInt(name, counts.getInt(name, 0) + 1).apply()
    }

    fun track(name: String) = logEvent(name)

    /** The events counted so far, by name. */
    fun eventCounts(): Map<String, Int> =
            counts.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap().toSortedMap()

    /** Lets the user switch counting on or off; switching it off drops the counts. */
    fun showAnalytics(activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.pref_analytics)
            message(R.string.homeact_analytics_message)
            positiveButton(R.string.homeact_analytics_allow) {
                // Allowing keeps any counts already stored.
                launcher.preferences.edit().putBoolean(KEY_ENABLED, true).apply()
            }
            negativeButton(R.string.homeact_analytics_deny) {
                launcher.preferences.edit().putBoolean(KEY_ENABLED, false).apply()
                counts.edit().clear().apply()
            }
        }
    }

    companion object {
        private const val KEY_ENABLED = "dralalio.launcher.key.ANALYTICS_ENABLED"
    }
}
