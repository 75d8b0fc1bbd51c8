package dralalio.launcher.notification

import dralalio.launcher.util.PackageUserKey
import unnamed.TileAdapter

/**
 * A notification as filed under its app in [NotificationMultimap], with the preview rows that
 * currently show it.
 */
class LauncherNotification(val entry: NotificationEntry) {
    /**
     * Computed once, from the notification the entry held at construction.
     */
    private val key = PackageUserKey(entry.notification)
    private val children = LinkedHashMap<Long, TileAdapter.NotificationPreviewViewHolder>()
    private val unnamedChildren = mutableListOf<TileAdapter.NotificationPreviewViewHolder>()

    fun getKey(): PackageUserKey = key

    fun clearChildren() {
        children.clear()
        unnamedChildren.clear()
    }

    fun addChild(id: Long, holder: TileAdapter.NotificationPreviewViewHolder) {
        // A second holder with the same id replaces the first.
        children[id] = holder
    }

    fun addChild(holder: TileAdapter.NotificationPreviewViewHolder) {
        // Rows added without an id are not found by matchesId and only leave through
        // clearChildren.
        unnamedChildren.add(holder)
    }

    /** Whether a preview row with the item id [id] shows this notification. */
    fun matchesId(id: Long) = children.containsKey(id)

    /** Whether it may be swiped away; [ongoingDraggable] decides for ongoing notifications. */
    fun isDraggable(ongoingDraggable: Boolean): Boolean =
        if (entry.isOngoing() || entry.isSticky()) ongoingDraggable else true

    /**
     * Equal by key alone, so repostings of one notification are equal whatever their content or
     * rows.
     */
    override fun equals(other: Any?) = other is LauncherNotification && entry.key == other.entry.key

    override fun hashCode() = entry.key.hashCode()
}
