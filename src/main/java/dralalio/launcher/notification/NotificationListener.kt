package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * The system binds this service once notification access is granted. While the home screen has
 * registered its [NotificationSettings], posted and removed notifications are handed to them.
 */
class NotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Kept so a home screen that registers later still gets the active notifications.
        connected = this
        settings?.onListenerConnected(this)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // Only this instance clears it, so a newer instance that already connected is not
        // forgotten.
        if (connected === this) connected = null
        settings?.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        settings?.onNotificationPosted(this, sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        settings?.onNotificationRemoved(this, sbn)
    }

    companion object {
        private var connected: NotificationListener? = null
        private var settings: NotificationSettings? = null

        fun componentName(context: Context) = ComponentName(context, NotificationListener::class.java)

        fun isConnected() = connected != null

        /** From now on notifications go to [notificationSettings], starting with the active ones. */
        fun register(notificationSettings: NotificationSettings) {
            settings = notificationSettings
            // Already connected: the active notifications are loaded now rather than at the next
            // connection.
            connected?.let { notificationSettings.onListenerConnected(it) }
        }

        fun unregister() {
            // Later events are dropped; the connection itself stays known.
            settings = null
        }
    }
}
