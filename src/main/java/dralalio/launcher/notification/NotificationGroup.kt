package dralalio.launcher.notification

import dralalio.launcher.util.PackageUserKey

/**
 * The notifications of one app (package and user), starting with [first].
 */
class NotificationGroup(
    first: LauncherNotification,
    val key: PackageUserKey,
    listener: Listener
) {
    /** Told whenever the notifications of a group change. */
    interface Listener {
        fun onGroupChanged(group: NotificationGroup)
    }

    private var listener: Listener? = listener
    /**
     * Keeps posting order, so a repost, removed and then added again, moves to the end.
     */
    private val notifications = LinkedHashSet<LauncherNotification>()

    init {
        notifications.add(first)
    }

    /** @return true if [n] was not in the group yet */
    fun addNotification(n: LauncherNotification): Boolean {
        // A repost replaces the old entry of the same key.
        val isNew = !notifications.remove(n)
        notifications.add(n)
        // Told even for a repost, since its content may have changed.
        listener?.onGroupChanged(this)
        return isNew
    }

    /** @return true if [n] was in the group */
    fun removeNotification(n: LauncherNotification): Boolean {
        val removed = notifications.remove(n)
        if (removed) listener?.onGroupChanged(this)
        return removed
    }

    /**
     * The live set, not a copy: later adds and removes show through it.
     */
    fun getNotifications(): Collection<LauncherNotification> = notifications

    fun getEntries(): Collection<NotificationEntry> = notifications.map { it.entry }

    /** The popup took over the group: the previews that showed it are forgotten (the shown content stays). */
    fun cancel() {
        notifications.forEach { it.clearChildren() }
    }

    /** Detaches the group: its previews are forgotten and the listener is no longer told. */
    fun release() {
        notifications.forEach { it.clearChildren() }
        // Adds and removes still change the set afterwards, but nobody is told.
        listener = null
    }
}
