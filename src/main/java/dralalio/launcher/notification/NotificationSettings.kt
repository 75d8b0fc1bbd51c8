package dralalio.launcher.notification

import android.app.Notification
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.PackageUserKey

/**
 * The launcher's side of the notification listener: keeps the posted notifications grouped per
 * app and user while the listener is registered, and answers whether notification access is
 * enabled, granted and connected.
 */
class NotificationSettings(private val launcher: LauncherComponent) : NotificationGroup.Listener {

    /** A media session announced by a posted notification. */
    class MediaSessionHolder(val controller: MediaController, val notification: MediaNotification)

    private val context get() = launcher.appContext
    private val groups = NotificationMultimap(this)
    private var listener: NotificationListener? = null

    /** Set when a rebind was requested and the listener has not connected since. */
    private var rebindRequested = false

    fun init() {
        // Access granted but no connection: the system lost the binding (for example after an
        // update), so it is asked to bind the listener again.
        if (isEnabled() && isPermissionGranted() && !NotificationListener.isConnected()) {
            rebindRequested = true
            KotlinUtil.rebindNotificationListener(context)
        }
    }

    /** Whether the user wants notifications shown in the launcher. */
    fun isEnabled(): Boolean = launcher.preferences.getBoolean(KEY_ENABLED, true)

    fun setEnabled(enabled: Boolean) {
        launcher.preferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun isPermissionGranted(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    fun isListenerConnected(): Boolean = NotificationListener.isConnected()

    /** Access is granted but the listener stays unbound even after a rebind was requested. */
    fun shouldShowPrompt(): Boolean =
        isEnabled() && isPermissionGranted() && rebindRequested && !NotificationListener.isConnected()

    /** Opens the system screen where notification access is granted. */
    fun requestAccess() {
        context.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** The listener connected or the home screen registered with a connected listener. */
    fun onListenerConnected(listener: NotificationListener) {
        this.listener = listener
        rebindRequested = false
        groups.clear()
        val active = try {
            listener.activeNotifications
        } catch (e: SecurityException) {
            null
        } ?: return
        for (sbn in active) {
            addNotification(listener, sbn)
        }
    }

    fun onListenerDisconnected() {
        listener = null
        val marked = groups.keys.toList()
        groups.clear()
        launcher.layoutManager.setPages(marked)
    }

    fun onNotificationPosted(listener: NotificationListener, sbn: StatusBarNotification) {
        if (!isEnabled()) return
        addNotification(listener, sbn)
    }

    fun onNotificationRemoved(listener: NotificationListener, sbn: StatusBarNotification) {
        groups.removeNotification(LauncherNotification(NotificationEntry(context, sbn, null)))
    }

    private fun addNotification(listener: NotificationListener, sbn: StatusBarNotification) {
        // Group summaries only repeat their children.
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val notification = LauncherNotification(NotificationEntry(context, sbn, getRanking(listener, sbn)))
        val isFirst = groups[notification.getKey()] == null
        groups.addNotification(notification)
        // A new group is made without telling the listener; its app's mark changes all the same.
        if (isFirst) groups[notification.getKey()]?.let { onGroupChanged(it) }
    }

    override fun onGroupChanged(group: NotificationGroup) {
        launcher.menuController.refreshSubAction(group.key)
        // The app's tile shows its mark while the app has notifications.
        launcher.layoutManager.setPages(listOf(group.key))
    }

    /** Whether the app of [key] has notifications: its tile is marked. */
    fun hasNotifications(key: PackageUserKey): Boolean = groups[key]?.getNotifications()?.isNotEmpty() == true

    /** Asks the system to remove [entry] (a swipe in the popup); the listener then reports it removed. */
    fun cancelNotification(entry: NotificationEntry) {
        listener?.cancelNotification(entry.key)
    }

    /** Every notification the launcher holds, with its extras, flags and ranking, for the usage dump. */
    fun dump(dump: StringBuilder) {
        val listener = listener ?: return
        for (group in groups.values) {
            for (entry in group.getEntries()) NotificationUtils.dumpNotification(this, entry.notification, dump, listener)
        }
    }

    /** The notifications of one app, ordered for the popup. */
    fun getNotifications(key: PackageUserKey): List<NotificationItem> {
        val entries = groups[key]?.getEntries()?.filter { it.isVisible } ?: return emptyList()
        val order = Comparator<NotificationEntry> { a, b ->
            when {
                NotificationUtils.comparePriority(a, b) -> -1
                NotificationUtils.comparePriority(b, a) -> 1
                else -> 0
            }
        }
        return entries.sortedWith(order)
            .mapIndexed { index, entry -> NotificationItem(launcher, entry, index, false) }
    }

    fun getGroup(key: PackageUserKey): NotificationGroup? = groups[key]

    fun getEntry(key: String): NotificationEntry? =
        groups.values.asSequence().flatMap { it.getEntries().asSequence() }.firstOrNull { it.key == key }

    /** Shows again the entries a popup hid. */
    fun clearNotificationState() {
        for (group in groups.values) {
            for (entry in group.getEntries()) entry.isVisible = true
        }
    }

    fun getRanking(listener: NotificationListener, sbn: StatusBarNotification): NotificationListenerService.Ranking? {
        val ranking = NotificationListenerService.Ranking()
        return try {
            if (listener.currentRanking?.getRanking(sbn.key, ranking) == true) ranking else null
        } catch (e: SecurityException) {
            null
        }
    }

    /** The media session a notification announces, or null. */
    fun getMediaSession(sbn: StatusBarNotification): MediaSessionHolder? {
        val token = sbn.notification.extras.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION)
            ?: return null
        return MediaSessionHolder(MediaController(context, token), MediaNotification(context, sbn))
    }

    companion object {
        const val KEY_ENABLED = "dralalio.launcher.key.NOTIFICATIONS_ENABLED"
    }
}
