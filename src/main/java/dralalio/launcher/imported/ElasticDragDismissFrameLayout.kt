package dralalio.launcher.imported

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A frame that follows vertical over-scroll of its nested scrolling content with an elastic
 * (damped) offset, and tells its listeners to dismiss once it has been pulled far enough.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Called back while dragging; the default dismissal closes [activity]. */
    open class DragDismissListener(private val activity: Activity) {
        open fun onDrag(elasticOffset: Float, rawOffset: Float) {}

        open fun onDragDismissed() {
            activity.finishAfterTransition()
        }
    }

    /**
     * 112 dp, in pixels.
     */
    private val dismissDistance = 112 * resources.displayMetrics.density
    private val dragElasticity = 0.5f
    private var totalDrag = 0f
    private val listeners = mutableListOf<DragDismissListener>()

    fun addListener(listener: DragDismissListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: DragDismissListener) {
        listeners.remove(listener)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        // Only vertical nested scrolls are taken; horizontal ones pass by the frame.
        return nestedScrollAxes and View.SCROLL_AXIS_VERTICAL != 0
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // While pulled, scrolling back towards the rest position is taken by the frame first.
        if (totalDrag > 0 && dy > 0 || totalDrag < 0 && dy < 0) {
            // For example, pulled by 30 with dy 50, the frame takes 30 back to rest and the child
            // gets the other 20.
            val used = if (abs(dy) > abs(totalDrag)) totalDrag.toInt() else dy
            dragBy(used.toFloat())
            consumed[1] = used
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        // Scroll the child cannot use moves the frame. At the top edge a negative dy raises
        // totalDrag and moves the frame down.
        dragBy(dyUnconsumed.toFloat())
    }

    override fun onStopNestedScroll(child: View) {
        // The raw drag decides, not the shown offset: at 112 dp pulled the frame has moved only 56
        // dp.
        if (abs(totalDrag) >= dismissDistance) {
            // A copy is walked, so a listener may remove itself while dismissing.
            listeners.toList().forEach { it.onDragDismissed() }
        } else {
            totalDrag = 0f
            animate().translationY(0f).setDuration(200L).start()
            // Listeners hear that the offset is back at zero.
            listeners.forEach { it.onDrag(0f, 0f) }
        }
    }

    private fun dragBy(scroll: Float) {
        if (scroll == 0f) return
        totalDrag -= scroll
        // Half of the raw drag is shown: 100 px pulled moves the frame 50 px.
        val elastic = totalDrag * dragElasticity
        translationY = elastic
        listeners.forEach { it.onDrag(elastic, totalDrag) }
    }
}
