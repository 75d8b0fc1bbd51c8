/*
 * Builds and shows a one-button dialog that ranks the five apps with the most foreground time in
 * the calendar year held by YEAR. The usage stats for that year are aggregated per package. They
 * are then filtered, sorted and cut to five, and each becomes a formatted row with the app's label
 * and whole hours. The dialog's title and message come from string resources, so its text follows
 * the locale. show receives the HomeActivity that hosts the dialog.
 */
package unnamed

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import com.afollestad.materialdialogs.MaterialDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import java.util.Calendar

/**
 * The year 2019 in review: the five apps used longest that year, from the system's usage
 * statistics (empty when usage access is not granted).
 */
class YearInReviewDialog(private val launcher: LauncherComponent) : DialogQueue.Entry {

    override fun show(activity: HomeActivity) {
        val context = launcher.appContext
        // The start bound is midnight on 1 January of YEAR, in the device's default time zone.
        val start = Calendar.getInstance().apply { set(YEAR, Calendar.JANUARY, 1, 0, 0, 0) }.timeInMillis
        // The end bound is 1 January of the next year, so the range spans exactly one calendar
        // year.
        val end = Calendar.getInstance().apply { set(YEAR + 1, Calendar.JANUARY, 1, 0, 0, 0) }.timeInMillis
        val usage = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val pm = context.packageManager
        // Packages with zero foreground time are dropped before ranking, so fewer than five rows
        // can result.
        val top = usage.queryAndAggregateUsageStats(start, end).values
                .filter { it.totalTimeInForeground > 0 }
                .sortedByDescending { it.totalTimeInForeground }
                .take(5)
                .map { stats ->
                    val label = try {
                        // A package that is no longer installed throws NameNotFoundException, so
                        // its package name is shown in place of a label.
                        pm.getApplicationLabel(pm.getApplicationInfo(stats.packageName, 0))
                    } catch (e: PackageManager.NameNotFoundException) {
                        stats.packageName
                    }
                    // Integer division by the milliseconds in an hour truncates: 5,399,999 ms
                    // gives 1, and anything under 3,600,000 ms gives 0.
                    val hours = stats.totalTimeInForeground / 3_600_000
                    context.getString(R.string.homeact_year_review_row, label, hours)
                }

        // The dialog is built on the activity rather than the application context because a dialog
        // needs an activity window.
        MaterialDialog(activity).show {
            title(text = context.getString(R.string.homeact_year_review_title, YEAR))
            // Rows are joined one per line; an empty ranking shows the empty-state string instead.
            message(text = if (top.isEmpty()) context.getString(R.string.homeact_year_review_empty)
                           else top.joinToString("\n"))
            positiveButton(android.R.string.ok)
        }
    }

    companion object {
        /**
         * YEAR sets both the queried time range and the title argument, so the two always agree.
         */
        private const val YEAR = 2019
    }
}
