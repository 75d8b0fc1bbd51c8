package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.graphics.drawable.Drawable
import android.service.notification.StatusBarNotification
import android.view.View
import dralalio.launcher.util.KotlinUtil

/** The notification a media player posts for its session: its artwork, state and click. */
class MediaNotification(private val context: Context, val notification: StatusBarNotification) {

    /**
     * Read on each use from the StatusBarNotification, not kept.
     */
    private val n: Notification get() = notification.notification

    fun hasArtwork(): Boolean = n.getLargeIcon() != null

    /** Players keep their notification ongoing while they play. */
    fun isPlaying(): Boolean = n.flags and Notification.FLAG_ONGOING_EVENT != 0

    /** Reads the large icon; blocking, so it runs off the main thread. */
    fun loadArtwork(): Drawable? = try {
        // A failing load gives no artwork instead of an exception.
        n.getLargeIcon()?.loadDrawable(context)
    } catch (e: Exception) {
        null
    }

    /** Sends the notification's content intent; false when it has none or it was cancelled. */
    fun handleClick(view: View): Boolean =
        KotlinUtil.sendPendingIntentWithView(context, view, n.contentIntent)

    /**
     * A swipe of the tile: with [dismiss] a clearable notification is dismissed through its delete
     * intent. Returns whether the offset was handled here.
     */
    fun handleOffset(dismiss: Boolean): Boolean {
        // Without dismiss, or for a notification that cannot be cleared, nothing is sent and the
        // caller handles the swipe.
        if (!dismiss || !notification.isClearable) return false
        return KotlinUtil.sendPendingIntent(context, n.deleteIntent, null, View(context))
    }
}
