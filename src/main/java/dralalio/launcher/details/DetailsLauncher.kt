/*
 * Prepares and opens DetailsActivity for a chosen item. beginTransition finds the view's vertical
 * screen centre and the adapter item's type, and createPending stores them in a PendingTransition
 * and posts message 3 to the host. openDetails later starts the activity, passing the view's
 * bounds and transition options when a view exists. While busyState is true, no new pending is
 * stored and openDetails returns early; setBusy clears it along with pending.
 */
package dralalio.launcher.details

import android.content.Intent
import android.view.View
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.IntentHelper
import dralalio.launcher.util.IntValueSetter
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.AdapterItem
import unnamed.ItemInfo
import unnamed.TypedItem

class DetailsLauncher(private val host: LauncherComponent) {
    class PendingTransition(
        host: LauncherComponent,
        val item: DetailsItem, val position: Int, val view: View?, val index: Int
    ) {
        var started = false
        val transitionState = IntValueSetter()
        /**
         * Scroll offset taken when the transition is created, not when it runs.
         */
        val offset = host.layoutManager.scrollOffset()
        val adapter = DetailsAdapter(host, this)
    }

    var pending: PendingTransition? = null
        private set
    val busyState = MutableLiveData(false)

    /**
     * A null LiveData value counts as not busy.
     */
    private val isBusy get() = busyState.value ?: false

    fun scheduleTransition(item: DetailsItem, view: View) {
        pending?.let { currentPending ->
            setBusy(false)
            host.launch {
                delay(100)
                // Position and index come from the pending captured before setBusy cleared it, so
                // the new item reuses the old spot.
                createPending(view, item, currentPending.position, currentPending.index)
            }
        }
    }

    fun beginTransition(view: View, adapterItem: AdapterItem, item: DetailsItem) {
        if (item is ItemInfo && item.dbCount == 4) {
            return
        }

        // vertical centre of the view on screen
        val location = intArrayOf(0, 0)
        view.getLocationOnScreen(location)
        // For example, a view whose top is at 300 with height 100 gives 350.
        location[1] += (view.height / 2f).toInt()

        val index = if (adapterItem is TypedItem) adapterItem.getType() else -1
        createPending(view, item, location[1], index)
    }

    private fun createPending(view: View, item: DetailsItem, position: Int, index: Int) {
        // Cleared first so that, while busy, no stale pending is left behind.
        pending = null

        if (!isBusy) {
            pending = PendingTransition(host, item, position, view, index)
            host.messages.post(3)
        }
    }

    fun openDetails(activity: HomeActivity) {
        if (isBusy) return
        val currentPending = pending ?: return
        busyState.value = true

        host.scrollBar.hideScrollbar()

        val intent = Intent(activity, DetailsActivity::class.java)
        val view = currentPending.view
        if (view != null) {
            val opts = LauncherUtils.getViewTransitionOptions(view)
            intent.setSourceBounds(IntentHelper.getBounds(view))
            activity.startActivity(intent, opts)
            return
        }
        activity.startActivity(intent)
    }

    fun setBusy(started: Boolean) {
        if (isBusy) {
            pending?.also {
                it.started = started
            }
            busyState.value = false
            pending = null
        }
    }
}
