/*
 * Performs a long click on a view after it has been held for the system long-press timeout.
 * postCheck schedules a delayed runnable and cancel removes it; the runnable fires only if the
 * view is still attached, has window focus and has not fired yet. isTriggered then reports whether
 * that press ended as a handled long click.
 */
package dralalio.launcher.util

import android.view.View
import android.view.ViewConfiguration

class LongPressDetector(
    val view: View,
    val longClickListener: View.OnLongClickListener?
) {

    private val timeoutMillis: Int = ViewConfiguration.getLongPressTimeout()
    /**
     * A single runnable is reused across presses until cancel drops it.
     */
    private var pendingCheck: CheckForLongPress? = null
    private var triggered: Boolean = false

    val isTriggered: Boolean
        get() = triggered

    fun postCheck() {
        val check: CheckForLongPress
        // Reset before posting so a new press can fire even though an earlier one triggered.
        triggered = false
        val existing = pendingCheck
        check = if (existing != null) {
            existing
        } else {
            CheckForLongPress().also { pendingCheck = it }
        }
        view.postDelayed(check, timeoutMillis.toLong())
    }

    fun cancel() {
        triggered = false
        val existing = pendingCheck
        if (existing != null) {
            view.removeCallbacks(existing)
            pendingCheck = null
        }
    }

    inner class CheckForLongPress : Runnable {
        override fun run() {
            val hasParent = view.getParent() != null
            // The triggered check keeps one press from firing twice if the runnable was posted
            // again.
            if (hasParent && view.hasWindowFocus() && !triggered) {
                val listener = longClickListener
                val handled = if (listener != null) {
                    listener.onLongClick(view)
                } else {
                    view.performLongClick()
                }
                // Only a handled long click clears the pressed state and sets triggered; an
                // unhandled one leaves both unchanged.
                if (handled) {
                    view.isPressed = false
                    triggered = true
                }
            }
        }
    }
}
