/*
 * Turns one RemoteAction into a list item of the notification popup. It uses its parent
 * notification's index as its own order, binds the action's title and icon into a header-and-icon
 * row, and sends the action's PendingIntent on click, reporting any failure. List diffing
 * identifies it by title alone, while equals also compares the content description.
 */
package dralalio.launcher.notification

import android.app.RemoteAction
import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IdGenerator
import unnamed.AdapterItem
import unnamed.CrashReporter
import unnamed.HeaderIconViewHolder
import unnamed.OrderedItem
import unnamed.TileAdapter

/**
 * A suggested action shown under a notification (for example "call" for a phone number).
 */
class NotificationChild(launcher: LauncherComponent, private val action: RemoteAction) :
    AdapterItem(launcher, 16, IdGenerator.nextSequence()), OrderedItem {

    /** The index of the notification it belongs to: the popup lists it with that one. */
    var parentIndex = 0

    /**
     * Returns parentIndex so the action sorts next to its notification. It stays 0 until
     * parentIndex is set.
     */
    override fun getIndex() = parentIndex

    /**
     * Other holder types are left unbound. The icon's loadDrawable runs on the calling thread.
     */
    override fun onBindViewHolderInternal(holder: TileAdapter.BaseTileViewHolder) {
        (holder as? HeaderIconViewHolder)?.let {
            it.headerView.text = action.title
            it.setIconDrawable(action.icon.loadDrawable(it.itemView.context))
        }
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        // Any failure to send, such as a PendingIntent its owner has cancelled, is reported
        // instead of crashing the click.
        try {
            action.actionIntent.send()
        } catch (e: Exception) {
            CrashReporter.reportError(view.context, e)
        }
    }

    /**
     * Two actions with the same title count as the same item, for example two "Reply" actions, so
     * a changed icon alone does not cause a rebind.
     */
    override fun isSameItem(other: AdapterItem) = other is NotificationChild && other.action.title == action.title

    override fun areContentsEqual(other: AdapterItem) = isSameItem(other)

    override fun equals(other: Any?) = other is NotificationChild && other.action.title == action.title &&
            other.action.contentDescription == action.contentDescription

    /**
     * Uses the title only, which agrees with equals because equal objects always share a title.
     */
    override fun hashCode() = action.title.hashCode()

    companion object {
        // Lets Java code build a child from a Context alone. The component is looked up from that
        // context.
        @JvmStatic
        fun fromRemoteAction(action: RemoteAction, context: Context): NotificationChild =
            NotificationChild(LauncherApplication.obtainComponent(context), action)
    }
}
