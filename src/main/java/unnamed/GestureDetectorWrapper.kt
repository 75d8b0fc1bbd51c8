package unnamed

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Feeds touch events to a [GestureDetector] that reports to [listener].
 */
class GestureDetectorWrapper(context: Context, listener: GestureDetector.OnGestureListener) {

    private val detector = GestureDetector(context, listener)

    fun setLongPressEnabled(enabled: Boolean) {
        detector.setIsLongpressEnabled(enabled)
    }

    /**
     * Returns whether the detector used the event; each event of a gesture must be passed for it
     * to see the gesture.
     */
    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
