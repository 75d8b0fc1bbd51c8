package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.graphics.drawable.Drawable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View
import unnamed.HeaderIconViewHolder

/**
 * One posted notification with its ranking. Its shown content (title, text, icon) is read by
 * [reload] and dropped by [cancel].
 */
class NotificationEntry(
    private val context: Context,
    val notification: StatusBarNotification,
    private val ranking: NotificationListenerService.Ranking?
) {
    /**
     * Title, text and icon stay null until reload.
     */
    private var title: CharSequence? = null
    private var text: CharSequence? = null
    private var icon: Drawable? = null
    private var loaded = false
    private var children: List<NotificationChild> = emptyList()

    /** Hidden entries are left out of the popup. */
    var isVisible = true

    val key: String get() = notification.key

    val tag: String? get() = notification.tag

    private val category: String? get() = notification.notification.category

    /** A notification of a high-priority category (mail, calls, messages of people, events). */
    val isHighPriority: Boolean get() = category in NotificationUtils.highPriorityCategories

    /** A notification of a low-priority category (promotions, system, progress, errors, services). */
    val isLowPriority: Boolean get() = category in NotificationUtils.lowPriorityCategories

    /**
     * Without a ranking every entry ranks 0.
     */
    val rank: Int get() = ranking?.rank ?: 0

    /**
     * The notification's priority field, from -2 (min) to 2 (max).
     */
    val sortOrder: Int get() = notification.notification.priority

    val postTime: Long get() = notification.postTime

    fun isOngoing() = notification.isOngoing

    /** A notification the user cannot swipe away. */
    fun isSticky() = !notification.isClearable

    /** A conversation: the entries that get reply suggestions. */
    fun isConversation(): Boolean {
        val n = notification.notification
        // Conversations are found by their category or by a MessagingStyle template, whose class
        // name EXTRA_TEMPLATE holds.
        return n.category == Notification.CATEGORY_MESSAGE ||
                n.extras.getString(Notification.EXTRA_TEMPLATE) == Notification.MessagingStyle::class.java.name
    }

    /** Drops the loaded content, so it is read again by the next [reload]. */
    fun cancel() {
        // Suggested actions are kept; only the read content is dropped.
        loaded = false
        title = null
        text = null
        icon = null
    }

    /** Reads the shown content from the notification. */
    fun reload() {
        val n = notification.notification
        title = n.extras.getCharSequence(Notification.EXTRA_TITLE)
        text = n.extras.getCharSequence(Notification.EXTRA_TEXT)
        // A conversation shows its messages, each after its sender.
        n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.let { messages ->
            MessagingMessage.fromParcelableArray(messages).takeIf { it.isNotEmpty() }?.let { list ->
                text = list.joinToString("\n") { m -> m.getSenderName()?.let { "$it: ${m.text}" } ?: m.text }
            }
        }
        // An icon that fails to load does not keep the entry from counting as loaded.
        icon = try {
            n.smallIcon?.loadDrawable(context)
        } catch (e: Exception) {
            null
        }
        loaded = true
    }

    fun buildNotification(): StatusNotification? {
        // An entry that has not been read, or has neither title nor text, gives no notification.
        if (!loaded || (title.isNullOrEmpty() && text.isNullOrEmpty())) return null
        return StatusNotification(key, title, text, icon)
    }

    /** The text replies are suggested for: the last message of a conversation, else the text. */
    fun getMessageText(): CharSequence {
        val extras = notification.notification.extras
        val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        if (messages != null) {
            // An empty messages array falls back to EXTRA_TEXT.
            MessagingMessage.fromParcelableArray(messages).lastOrNull()?.let { return it.text }
        }
        // Never null: empty when there is no text.
        return extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""
    }

    fun getTimestamp(): Long {
        val time = notification.notification.`when`
        // A when of 0 or less means it was not set, so the post time is used.
        return if (time > 0) time else notification.postTime
    }

    fun setChildren(children: List<NotificationChild>) {
        this.children = children
    }

    fun getChildren(): List<NotificationChild> = children

    /** Whether suggested actions are attached; with [visibleOnly] only while the entry is shown. */
    fun hasChildren(visibleOnly: Boolean): Boolean =
        children.isNotEmpty() && (!visibleOnly || isVisible)

    fun canHandleClick(view: View): Boolean = notification.notification.contentIntent != null

    fun bindToHolder(holder: HeaderIconViewHolder, expanded: Boolean) {
        // Collapsed, or with no text, only the title shows; expanded it is "title\ntext".
        holder.headerView.text = if (expanded && !text.isNullOrEmpty()) "$title\n$text" else title
        holder.setIconDrawable(icon)
    }

    fun isSameAs(other: NotificationEntry) = key == other.key

    /** The same notification posted again (or unchanged). */
    fun isUpdateOf(other: NotificationEntry) = isSameAs(other) && postTime >= other.postTime

    fun hasSameContent(other: NotificationEntry): Boolean =
        key == other.key && title == other.title && text == other.text && children == other.children
}
