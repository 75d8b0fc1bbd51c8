package dralalio.launcher.notification

import dralalio.launcher.util.PackageUserKey

/**
 * A variation of [HashMap] that allows multiple notifications
 * grouped by associated apps
 */
class NotificationMultimap(
    private val callback: NotificationGroup.Listener
) : HashMap<PackageUserKey, NotificationGroup>() {

    /**
     * Number of added notifications
     */
    @get:JvmName("getCount")
    var count = 0
        /**
         * count tracks individual notifications across all groups, not the number of keys; only
         * add and remove calls below change it.
         */
        private set

    override fun clear() {
        // Each group is released before the map is emptied, since after super.clear() the groups
        // can no longer be reached.
        for (key in keys) {
            this[key]?.release()
        }
        count = 0
        super.clear()
    }

    /**
     * Equivalent of the appropriate [HashMap.remove] call
     * on [NotificationMultimap]
     *
     * @see [HashMap.remove]
     */
    fun removeNotification(notification: LauncherNotification) {
        removeFromGroup(notification.getKey(), notification)
    }

    /**
     * Equivalent of the appropriate [HashMap.put] call
     * on [NotificationMultimap]
     *
     * @see [HashMap.put]
     */
    fun addNotification(notification: LauncherNotification) {
        addToGroup(notification.getKey(), notification)
    }

    private fun addToGroup(key: PackageUserKey, notification: LauncherNotification) {
        val notifications = this[key]
        if (notifications != null) {
            // count rises only when the group reports the notification as newly added, so
            // re-adding a duplicate leaves it unchanged.
            if (notifications.addNotification(notification)) {
                count++
            }
        } else {
            this[key] = NotificationGroup(notification, key, callback)
            count++
        }
    }

    private fun removeFromGroup(key: PackageUserKey, notification: LauncherNotification) {
        val notificationGroup = this[key]
        if (notificationGroup != null && notificationGroup.removeNotification(notification)) {
            // A group left with no entries is dropped so the map never holds empty groups; count
            // still falls by one for the removed notification.
            if (notificationGroup.getEntries().isEmpty())
                this.remove(key)?.release()
            count--
        }
    }

}
