/*
 * ActionsManager keeps at most one popup sub action for a launcher item and uses runningState as
 * its busy flag. open loads shortcuts and the item's notifications, resets each entry, and only
 * then builds a SubAction and marks it running. close cancels the sub action's pending refresh job
 * and drops it. SubAction fills a SectionedItemAdapter, picks the notification to show, and
 * re-renders when notifications change, either at once or after a 400 ms delay. lastQuery holds
 * search text typed while a CachedDevice popup is open, and SubAction clears it when it is stale
 * or belongs to another device.
 */
package unnamed

import android.view.View
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationChild
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.SmartReplyProvider
import dralalio.launcher.notification.StatusNotification
import dralalio.launcher.util.ActivityKey
import dralalio.launcher.util.FavoritesLayoutMetrics
import dralalio.launcher.util.PackageUserKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsManager(private val context: LauncherComponent) : FavoritesLayoutMetrics.MetricsListener {
    /**
     * True while a sub action is shown; isBusy reads it, so it gates both open and close.
     */
    val runningState = MutableLiveData<Boolean>(false)
    /**
     * Set from whether any header notification is sticky, and cleared once a reloaded attached
     * entry builds a notification.
     */
    val busyState = MutableLiveData<Boolean>(false)

    /**
     * When true and the header list is non-empty, updateViews shows the last entry's notification
     * and leaves lastQuery alone.
     */
    var pending = false
        private set
    var lastQuery: QueryState? = null
        private set
    var subAction: SubAction? = null
        private set

    /**
     * Returns false only if a popup is running at call time; otherwise returns true at once,
     * before the coroutine below has built anything.
     */
    fun open(info: ItemInfo, v: View): Boolean {
        if (isBusy()) return false
        context.launch {
            val shortcutsList = withContext(Dispatchers.Main) {
                // Each shortcut's index in the list becomes its position in the adapter.
                context.iconManager.getShortcuts(info)
                    .mapIndexed { i, si -> ShortcutItem(context, si, i) }
            }
            context.notifications.clearNotificationState()
            val notifications = context.notifications.getNotifications(info.packageUser)
            // Entries are cancelled, then reloaded on Main (the component's scope runs there), so
            // each entry is reset before the sub action reads it.
            for (i in notifications) i.entry.cancel()
            withContext(Dispatchers.Main) { for (i in notifications) i.entry.reload() }
            // The suspensions above let another open finish first, so the busy check is repeated
            // and this call gives up if it lost.
            if (isBusy()) return@launch

            // subAction is assigned before runningState turns true, so observers of runningState
            // already find it set.
            subAction = SubAction(context, info, v, notifications, shortcutsList)
            context.scrollBar.refreshSection()
            runningState.value = true
        }
        return true
    }

    /**
     * Opens the popup of the launcher item whose id is [id], anchored at [view] (the expand button
     * of a notification row).
     */
    fun bindMenu(id: Long, view: View): Boolean {
        // Linear scan over every stored item, comparing database ids as Long; returns false when
        // no item matches.
        val item = context.repository.getItemStore().getAll().firstOrNull { it.dbItem.id.toLong() == id }
            ?: return false
        return open(item, view)
    }

    fun dismiss(): Boolean = close()

    fun isBusy(): Boolean = runningState.value == true

    /**
     * Without a sub action nothing changes and false is returned; with one, runningState is set
     * true even when the sub action already had a notification and refused this one.
     */
    fun attachNotification(n: StatusNotification): Boolean {
        val action = subAction
        val attached: Boolean
        if (action != null) {
            attached = action.attachNotification(n)
            runningState.value = true
        } else {
            attached = false
        }
        return attached
    }

    fun attachNotificationWithText(n: StatusNotification, text: CharSequence) {
        // The result of the attach is ignored, and the event is logged whether or not the
        // notification was taken.
        attachNotification(n)
        context.analytics.logEvent("41")
    }

    // returns whether the sub action was closed
    fun close(): Boolean {
        var hasCancelled = false
        if (isBusy()) {
            runningState.value = false
            subAction?.cancelJob()
            subAction = null
            hasCancelled = true
        }
        return hasCancelled
    }

    fun refreshSubAction(key: PackageUserKey? = null, reset: Boolean = false) {
        // A null key matches any sub action; otherwise only the sub action whose item has the same
        // package user is refreshed.
        subAction?.takeIf { key == null || key == it.action.packageUser }?.onNotificationsChanged(reset)
    }

    /**
     * A null or empty query leaves lastQuery as it was, and so does a query typed while the action
     * is not a CachedDevice.
     */
    fun updateQuery(query: CharSequence?) {
        val isSyncDevice = subAction?.action is CachedDevice
        if (isSyncDevice && !query.isNullOrEmpty()) {
            lastQuery = QueryState((subAction!!.action as CachedDevice).getComponentInfo(), System.currentTimeMillis(), query)
        }
    }

    fun clearLastQuery() {
        lastQuery = null
    }

    /**
     * Cancels the notification group of the action's package user; the sub action itself stays
     * set, and any exception is reported instead of thrown.
     */
    fun removeSubAction(subAction: SubAction) {
        try {
            val group = context.notifications.getGroup(subAction.action.packageUser)
            group?.cancel()
        } catch (e: Exception) {
            reportError(e)
        }
    }

    fun notifyItemChanged(position: Int) {
        // No-op when there is no sub action.
        subAction?.adapter?.notifyItemChanged(position)
    }

    override fun onMetricsChanged(metrics: FavoritesLayoutMetrics) {}

    class QueryState(val source: ActivityKey, val timestamp: Long, val text: CharSequence)

    /**
     * Holds one open popup: the item, its anchor point, the adapter and the notification currently
     * chosen for display.
     */
    class SubAction(private val context: LauncherComponent, val action: ItemInfo, v: View, notifications: List<NotificationItem>, items: List<AdapterItem>) {
        var notification: StatusNotification? = null
            private set
        private var job: Job? = null
        private var updated = false
        private val manager: ActionsManager = context.menuController
        val location = IntArray(2)
        val adapter: SectionedItemAdapter

        init {
            // centre of the anchor view on screen
            v.getLocationOnScreen(location)
            location[0] += (v.width / 2.0f).toInt()
            location[1] += (v.height / 2.0f).toInt()
            adapter = SectionedItemAdapter(context, this, items)
            if (action is CachedDevice) {
                adapter.enableDeviceMode()
            }
            updateViews(notifications)
            // Runs after updateViews, so the group is cancelled only after the notifications have
            // been copied into the header list.
            manager.removeSubAction(this)
        }

        /**
         * After attachNotification, only the attached notification's entry is reloaded. Otherwise
         * every notification of the package user is fetched again and the views are rebuilt.
         */
        private fun updateNotifications() {
            if (updated) {
                notification?.let {
                    context.notifications.getEntry(it.key)?.let { entry ->
                        entry.cancel()

                        context.launch {
                            withContext(Dispatchers.Main) { entry.reload() }
                            val n = entry.buildNotification()
                            if (n != null) {
                                adapter.addItem(NotificationItem(context, entry, -1, true))
                                context.menuController.busyState.value = false
                            }
                            // Not forced, so lastQuery is kept; n may be null here, which clears
                            // the displayed notification.
                            setNotification(n, false)
                        }
                        // Skips the close below, which runs only when the attached notification
                        // has no entry.
                        return
                    }
                }
                if (context.menuController.isBusy())
                    manager.close()
            } else {
                val updated = context.notifications.getNotifications(action.packageUser)
                // With nothing left to show and fixed items present, the whole popup is closed
                // instead of showing an empty header.
                if (updated.isEmpty() && adapter.hasFixedItems()) {
                    context.menuController.close()
                } else {
                    updated.forEach { it.entry.cancel() }
                    context.launch {
                        withContext(Dispatchers.Main) {
                            for (i in updated) {
                                i.entry.reload()
                            }
                        }
                        updateViews(updated)
                    }
                }
            }
        }

        // drops the last query unless it is recent and belongs to this device
        private fun expireLastQuery() {
            // Example: a query stored five minutes ago for this device's component is kept; one
            // stored eleven minutes ago, or any query when the action is not a CachedDevice, is
            // cleared.
            manager.lastQuery?.takeUnless {
                (System.currentTimeMillis() - it.timestamp) < 60 * 10 * 1000 && action is CachedDevice && it.source == action.getComponentInfo()
            }?.let { manager.clearLastQuery() }
        }

        private fun setNotification(n: StatusNotification?, force: Boolean) {
            if (force) expireLastQuery()
            notification = n
        }

        /**
         * Only the first attach succeeds. It sets updated for good, so every later
         * updateNotifications call takes the attached-entry branch.
         */
        fun attachNotification(n: StatusNotification): Boolean {
            if (notification == null) {
                setNotification(n, true)
                updated = true
                updateNotifications()
                return true
            }
            return false
        }

        fun cancelJob() {
            job?.cancel()
        }

        /**
         * Each call cancels the previous delayed job, so a burst of changes yields a single
         * refresh 400 ms after the last one; reset refreshes at once.
         */
        fun onNotificationsChanged(reset: Boolean) {
            job?.cancel()
            if (reset) {
                updateNotifications()
                manager.removeSubAction(this)
            } else {
                job = context.launch {
                    delay(400L)
                    updateNotifications()
                    manager.removeSubAction(this@SubAction)
                    job = null
                }
            }
        }

        fun disableNotifications() {
            context.notifications.getGroup(action.packageUser)?.let {
                for (entry in it.getEntries()) {
                    entry.isVisible = false
                }
            }
        }

        /**
         * True only for a notification set through attachNotification, not one chosen by
         * updateViews.
         */
        fun hasActiveNotification(): Boolean = notification != null && updated

        private fun updateViews(notifications: List<NotificationItem>) {
            adapter.headerItems = notifications
            val updated = manager.pending && notifications.isNotEmpty()
            // Example: one notification shows its own and expires lastQuery; three with pending
            // false show none; three with pending true show the last without expiring. An empty
            // list never reaches last() because both conditions fail.
            setNotification(if (notifications.size == 1 || updated) notifications.last().entry.buildNotification() else null, !updated)
            context.menuController.busyState.value = notifications.any { it.entry.isSticky() }

            if (notifications.any { it.entry.isConversation() }) {
                // Each triple holds the item, its reply suggestions and the item's index in
                // notifications.
                val items = ArrayList<Triple<NotificationItem, List<NotificationChild>, Int>>()
                context.launch {
                    // Reply suggestions are computed on the IO dispatcher; the header list is
                    // replaced afterwards only if at least one conversation entry produced suggestions.
                    withContext(Dispatchers.IO) {
                        for (j in notifications.indices) {
                            val i = notifications[j]
                            val info = i.entry
                            if (info.isConversation()) {
                                val suggestions = SmartReplyProvider.suggestReplies(info, context.appContext)
                                if (!suggestions.isEmpty()) {
                                    items.add(Triple(i, suggestions, j))
                                }
                            }
                        }
                    }
                    if (items.isNotEmpty()) {
                        // The copies are swapped in by original index and suggestions are appended
                        // at the end, so later indices still point at the original positions.
                        val newList = ArrayList<AdapterItem>(notifications)
                        for (t in items) {
                            // Only conversation items with suggestions are swapped for copies; all other
                            // positions keep the original items.
                            newList[t.third] = t.first.copyWith(t.second)
                            // The suggested actions are listed with their notification.
                            t.second.forEach { it.parentIndex = t.first.getIndex() }
                            newList.addAll(t.second)
                        }
                        adapter.headerItems = newList
                    }
                }
            }
        }

        companion object
    }

    companion object
}
