package unnamed

import android.app.Notification
import android.app.PendingIntent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationEntry
import dralalio.launcher.notification.NotificationItem

/**
 * A tap on a notification inside an app's popup: opens what the notification points at, clears an
 * auto-cancel notification, and closes the popup.
 */
class SubActionHandler {

    fun handleSubAction(launcher: LauncherComponent, action: ItemInfo, item: NotificationItem, entry: NotificationEntry) {
        val notification = entry.notification.notification
        try {
            // With no content intent there is nothing to open. A cancelled intent is reported, and
            // clearing the notification and closing the popup still happen.
            notification.contentIntent?.send()
        } catch (e: PendingIntent.CanceledException) {
            CrashReporter.report(e)
        }
        // Only an auto-cancel notification is cleared, as it would be after a tap on the
        // notification itself.
        if (notification.flags and Notification.FLAG_AUTO_CANCEL != 0) launcher.notifications.cancelNotification(entry)
        launcher.menuController.close()
    }
}
