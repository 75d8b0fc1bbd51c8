/*
 * Opens the notification dialogs and screens for the home screen. showTestNotification posts a
 * notification from this app, creating its channel first on API 26 and later, so the user can see
 * whether the launcher picks it up. The other methods go through NotificationSettings:
 * requestAccess opens the listener access screen, and setEnabled turns the feature off. Every
 * method takes a component, but only showDisableDialog uses it.
 */
package dralalio.launcher.notification

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.afollestad.materialdialogs.MaterialDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.KotlinUtil

/** The notification dialogs and screens the home screen opens. */
object NotificationActions {

    /**
     * Channel id of the test notification. On API 26 and later it names the channel that
     * showTestNotification creates.
     */
    private const val TEST_CHANNEL = "dralalio.launcher.channel.TEST"
    /**
     * Fixed id, so each new test notification replaces the previous one instead of stacking.
     */
    private const val TEST_ID = 1

    /** Posts a notification of this app, to check that it shows up in the launcher. */
    fun showTestNotification(component: LauncherComponent, activity: Activity) {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a notification must have a channel. Creating a channel whose id already
        // exists does not add a second one.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(
                    TEST_CHANNEL,
                    activity.getString(R.string.notif_test_channel),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            Notification.Builder(activity, TEST_CHANNEL)
        } else {
            // Below API 26 channels do not exist, so the deprecated constructor without a channel
            // is the only one available.
            @Suppress("DEPRECATION")
            Notification.Builder(activity)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_outline_music_note_24px)
            .setContentTitle(activity.getString(R.string.notif_test_title))
            .setContentText(activity.getString(R.string.notif_test_text))
            .setAutoCancel(true)
            .build()
        manager.notify(TEST_ID, notification)
    }

    /** Explains why access is needed; the positive button opens the access screen. */
    fun showAccessDialog(settings: NotificationSettings, component: LauncherComponent, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.notif_access_title)
            message(R.string.notif_access_message)
            // The button only opens the system screen. Whether access is granted is decided there,
            // and nothing is changed here.
            positiveButton(R.string.notif_access_positive) { settings.requestAccess() }
            negativeButton(android.R.string.cancel)
        }
    }

    /** Opens the system's notification settings, or the access screen while access is missing. */
    fun openSettings(settings: NotificationSettings, component: LauncherComponent, activity: Activity) {
        // Without access, the general settings would not help, so the access screen is opened and
        // the method stops.
        if (!settings.isPermissionGranted()) {
            settings.requestAccess()
            return
        }
        // The general notification settings action is tried first. If no activity on the device
        // handles it, the listener access screen is opened instead.
        try {
            activity.startActivity(Intent(ACTION_NOTIFICATION_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
    }

    /** The listener does not connect: offers to bind it again or to turn notifications off. */
    fun showDisableDialog(settings: NotificationSettings, component: LauncherComponent, activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.notif_broken_title)
            message(R.string.notif_broken_message)
            positiveButton(R.string.notif_broken_retry) {
                // Asks the system to bind the listener again. The dialog does not wait for the
                // result.
                KotlinUtil.rebindNotificationListener(activity)
            }
            negativeButton(R.string.notif_broken_disable) {
                // Stores the preference, then tells the layout manager so the home screen updates
                // its layout.
                settings.setEnabled(false)
                component.layoutManager.notifyChanged()
            }
        }
    }

    /**
     * The system notification settings action, written as a raw string and used by openSettings.
     */
    private const val ACTION_NOTIFICATION_SETTINGS = "android.settings.NOTIFICATION_SETTINGS"
}
