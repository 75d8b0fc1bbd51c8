package dralalio.launcher.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.afollestad.materialdialogs.MaterialDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.WebViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The help menu's actions: feedback, rating, help and about pages, usage dump, order number. */
object SupportActions {

    /** Shares the counted usage events as text, for a support request. */
    fun dumpUsage(launcher: LauncherComponent, activity: Activity) {
        // One line per event, in the form "name: count".
        val counts = launcher.analytics.eventCounts().entries.joinToString("\n") { "${it.key}: ${it.value}" }
        // The notifications the launcher holds follow, with their extras, flags and ranking.
        val text = StringBuilder(counts).append("\n\n").also { launcher.notifications.dump(it) }.toString()
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.homeact_usage_dump_subject))
                .putExtra(Intent.EXTRA_TEXT, text)
        // With a null title, the chooser asks for the target app on every send.
        activity.startActivity(Intent.createChooser(send, null))
    }

    /** Shows the order numbers of the stored purchases, or that there is none. */
    fun showOrderNumber(launcher: LauncherComponent, activity: Activity) {
        launcher.launch {
            val orderIds = withContext(Dispatchers.IO) {
                // Null and empty order ids are dropped. If only such ids are stored, the "none"
                // message is shown.
                launcher.database.purchaseDao().getOrderIds().filter { !it.isNullOrEmpty() }
            }
            MaterialDialog(activity).show {
                title(R.string.homeact_order_number_title)
                if (orderIds.isEmpty()) message(R.string.homeact_order_number_none)
                else message(text = orderIds.joinToString("\n"))
                positiveButton(android.R.string.ok)
            }
        }
    }

    /** A mail with the app version and device, to an address the user picks. */
    fun showFeedback(launcher: LauncherComponent, activity: Activity) {
        // The two leading blank lines leave room for the user's text above the version and device
        // line.
        val body = "\n\n${versionName(activity)} / Android ${Build.VERSION.RELEASE} / ${Build.MANUFACTURER} ${Build.MODEL}"
        // A bare mailto: URI leaves the recipient empty and lets only mail apps handle the intent.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.pref_feedback))
                .putExtra(Intent.EXTRA_TEXT, body)
        start(activity, Intent.createChooser(mail, null))
    }

    /** The app's page in the store app, or on the web when no store app is there. */
    fun rateApp(launcher: LauncherComponent, activity: Activity) {
        val id = activity.packageName
        try {
            // With no store app installed this throws ActivityNotFoundException, and the web page
            // opens instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            // If no browser is there either, start shows a toast instead of crashing.
            start(activity, Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }

    /** The questions and answers page. */
    fun openHelp(activity: Activity) {
        // showAbout uses the same extra with 5 to open the licences page.
        activity.startActivity(Intent(activity, WebViewActivity::class.java)
                .putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 3))
    }

    /** App name and version, with the open-source licences one tap away. */
    fun showAbout(launcher: LauncherComponent, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.app_name)
            message(text = versionName(activity))
            positiveButton(android.R.string.ok)
            negativeButton(R.string.pref_licenses) {
                activity.startActivity(Intent(activity, WebViewActivity::class.java)
                        .putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 5))
            }
        }
    }

    /**
     * A null versionName becomes an empty string.
     */
    private fun versionName(activity: Activity): String =
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""

    /**
     * Catches the missing handler and shows a short toast to the user.
     */
    private fun start(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            android.widget.Toast.makeText(activity, R.string.homeact_no_app_found,
                    android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
