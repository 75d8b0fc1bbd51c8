package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import dralalio.launcher.ui.HomeActivity

/**
 * Dialogs and actions waiting for the home screen: they run at once while one is attached, else
 * in order when the next one attaches.
 */
class DialogQueue {

    /** A dialog shown over the home screen. */
    interface Entry {
        fun show(activity: HomeActivity)
    }

    private val pending = ArrayList<(HomeActivity?) -> Unit>()
    private var activity: HomeActivity? = null

    /** The home activity shown now, if any. */
    val attachedActivity: HomeActivity? get() = activity
    /**
     * Set and cleared together with activity; entries run at once only while both hold.
     */
    private var ready = false

    fun attach(activity: HomeActivity) {
        this.activity = activity
        ready = true
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.activity === activity) {
                this.activity = null
                ready = false
            }
        })
        // Copied and cleared first, so an entry that enqueues while running here runs at once
        // instead of changing the list being walked.
        val waiting = pending.toList()
        pending.clear()
        waiting.forEach { it(activity) }
    }

    fun enqueue(entry: Entry) = add { it?.let(entry::show) }

    /**
     * Actions ignore the activity they are given.
     */
    fun enqueue(action: Runnable) = add { action.run() }

    private fun add(item: (HomeActivity?) -> Unit) {
        val current = activity
        if (ready && current != null) item(current) else pending.add(item)
    }
}
