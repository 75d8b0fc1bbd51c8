package dralalio.launcher.notification

import android.app.Notification
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.PackageUserKey
import unnamed.MediaHsi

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

    /** The posted notifications that announce a media session, by key. */
    private val mediaNotifications = LinkedHashMap<String, StatusBarNotification>()

    /** The tiles of those sessions, by session; the home list shows them under the clock card. */
    private var mediaTiles = LinkedHashMap<MediaSession.Token, MediaHsi>()

    /**
     * A copy, so a later rebuild of the tiles does not change a list already handed out.
     */
    val mediaItems: List<MediaHsi> get() = mediaTiles.values.toList()

    /** Set when a rebind was requested and the listener has not connected since. */
    private var rebindRequested = false

    fun init() {
        // Access granted but no connection: the system lost the binding (for example after an
        // update), so it is asked to bind the listener again.
        if (isEnabled() && isPermissionGranted() && !NotificationListener.isConnected()) {
            // Makes shouldShowPrompt true if this rebind does not lead to a connection.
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
        // Everything is reloaded from the active notifications, so state from an earlier
        // connection goes.
        groups.clear()
        mediaNotifications.clear()
        val active = try {
            listener.activeNotifications
        } catch (e: SecurityException) {
            // Without access the groups stay empty and the method returns before the tiles are
            // rebuilt.
            null
        } ?: return
        // Loaded whether or not isEnabled is set; only later posts check it.
        for (sbn in active) {
            addNotification(listener, sbn)
        }
        updateMediaTiles()
    }

    fun onListenerDisconnected() {
        listener = null
        // Taken before clearing so these apps' tiles are redrawn without their mark.
        val marked = groups.keys.toList()
        groups.clear()
        mediaNotifications.clear()
        updateMediaTiles()
        launcher.layoutManager.setPages(marked)
    }

    fun onNotificationPosted(listener: NotificationListener, sbn: StatusBarNotification) {
        // Removals are still applied while disabled.
        if (!isEnabled()) return
        addNotification(listener, sbn)
    }

    fun onNotificationRemoved(listener: NotificationListener, sbn: StatusBarNotification) {
        // A fresh wrapper of the removed notification; the group's remove matches it to the held
        // entry, so no ranking is needed.
        groups.removeNotification(LauncherNotification(NotificationEntry(context, sbn, null)))
        if (mediaNotifications.remove(sbn.key) != null) updateMediaTiles()
    }

    private fun addNotification(listener: NotificationListener, sbn: StatusBarNotification) {
        // Group summaries only repeat their children.
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        // A media notification is also grouped like any other.
        if (mediaToken(sbn) != null) {
            mediaNotifications[sbn.key] = sbn
            updateMediaTiles()
        }
        val notification = LauncherNotification(NotificationEntry(context, sbn, getRanking(listener, sbn)))
        // Checked before adding, since adding creates the group.
        val isFirst = groups[notification.getKey()] == null
        groups.addNotification(notification)
        // A new group is made without telling the listener; its app's mark changes all the same.
        if (isFirst) groups[notification.getKey()]?.let { onGroupChanged(it) }
    }

    override fun onGroupChanged(group: NotificationGroup) {
        launcher.menuController.refreshSubAction(group.key)
        // The app's tile shows its mark while the app has notifications.
        launcher.layoutManager.setPages(listOf(group.key))
        // The rows of its notifications under the app's row are bound again, and come and go with them.
        for (item in launcher.repository.getItemStore().getAll()) {
            // Every item of the app's package and user has its notification rows marked.
            if (item.packageUser == group.key) launcher.layoutManager.markNotificationItems(item.dbItem.id.toLong())
        }
        launcher.layoutManager.refresh()
    }

    /** Whether the app of [key] has notifications: its tile is marked. */
    fun hasNotifications(key: PackageUserKey): Boolean = groups[key]?.getNotifications()?.isNotEmpty() == true

    /** Asks the system to remove [entry] (a swipe in the popup); the listener then reports it removed. */
    fun cancelNotification(entry: NotificationEntry) {
        // Does nothing while disconnected.
        listener?.cancelNotification(entry.key)
    }

    /** Every notification the launcher holds, with its extras, flags and ranking, for the usage dump. */
    fun dump(dump: StringBuilder) {
        // Rankings are read from the listener, so nothing is dumped without one.
        val listener = listener ?: return
        for (group in groups.values) {
            for (entry in group.getEntries()) NotificationUtils.dumpNotification(this, entry.notification, dump, listener)
        }
    }

    /** The notifications of one app, ordered for the popup. */
    fun getNotifications(key: PackageUserKey): List<NotificationItem> {
        val entries = groups[key]?.getEntries()?.filter { it.isVisible } ?: return emptyList()
        // comparePriority tests one way only, so it is asked both ways; when neither wins, the
        // stable sort keeps posting order.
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
            // Null when there is no current ranking or it does not know the key; a
            // SecurityException gives null too.
            if (listener.currentRanking?.getRanking(sbn.key, ranking) == true) ranking else null
        } catch (e: SecurityException) {
            null
        }
    }

    /** The media session a notification announces, or null. */
    fun getMediaSession(sbn: StatusBarNotification): MediaSessionHolder? {
        val token = mediaToken(sbn) ?: return null
        // The system's controller of the session while it is active, else one made from the token.
        val controller = activeSessions().firstOrNull { it.sessionToken == token } ?: MediaController(context, token)
        return MediaSessionHolder(controller, MediaNotification(context, sbn))
    }

    private fun mediaToken(sbn: StatusBarNotification): MediaSession.Token? =
        sbn.notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION)

    /** The active media sessions, which only the connected notification listener may list. */
    private fun activeSessions(): List<MediaController> = try {
        // getActiveSessions needs the component of an enabled notification listener; without
        // access it throws and no sessions are listed.
        context.getSystemService(MediaSessionManager::class.java)
            ?.getActiveSessions(NotificationListener.componentName(context)).orEmpty()
    } catch (e: SecurityException) {
        emptyList()
    }

    /**
     * One tile per session of the media notifications: a kept session takes its newest notification,
     * a new one gets a tile, a gone one's tile is released; the home list is rebuilt when they change.
     */
    private fun updateMediaTiles() {
        val before = mediaTiles.keys.toList()
        // Tiles still in old after the loop belong to sessions without a notification and are
        // released.
        val old = LinkedHashMap(mediaTiles)
        val tiles = LinkedHashMap<MediaSession.Token, MediaHsi>()
        for (sbn in mediaNotifications.values) {
            val token = mediaToken(sbn) ?: continue
            // Example: notifications A then B share token T, which had a tile. A takes it from
            // old; B finds it in tiles and updates it again, so B's content shows. The later one
            // in mediaNotifications order wins, and a repost keeps its place in that order.
            val kept = old.remove(token) ?: tiles[token]
            if (kept != null) {
                kept.updateNotification(MediaNotification(context, sbn))
                tiles[token] = kept
            } else {
                // A session new to this pass gets a fresh tile.
                getMediaSession(sbn)?.let { tiles[token] = MediaHsi(launcher, it) }
            }
        }
        old.values.forEach { it.release() }
        mediaTiles = tiles
        // Only a change in the sessions or their order rebuilds the home list; content updates
        // happen in place.
        if (tiles.keys.toList() != before) launcher.layoutManager.refresh()
    }

    companion object {
        /**
         * Preference key; notifications count as enabled while it is unset.
         */
        const val KEY_ENABLED = "dralalio.launcher.key.NOTIFICATIONS_ENABLED"
    }
}
