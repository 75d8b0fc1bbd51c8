/*
 * Calls its listener on a finger lift only if the touch never moved past the touch slop from where
 * it went down.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * A view behind a sheet that reports taps on it, but not touches that moved (drags).
 */
class DismissView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * The distance in pixels a finger may drift and still count as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var listener: (() -> Unit)? = null

    fun setClickWithoutMovementListener(listener: () -> Unit) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                moved = false
            }
            // Once set, moved stays true until the next ACTION_DOWN, so moving back to the start
            // does not turn the gesture into a tap.
            MotionEvent.ACTION_MOVE -> if (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop) {
                moved = true
            }
            MotionEvent.ACTION_UP -> if (!moved) listener?.invoke()
        }
        // Consuming every event, ACTION_DOWN included, is what makes the view receive the MOVE and
        // UP events of the same gesture.
        return true
    }
}
