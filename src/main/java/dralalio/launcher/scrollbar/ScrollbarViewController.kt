package dralalio.launcher.scrollbar

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherComponent
import unnamed.TouchInterceptor

/**
 * Connects the home list's views to its fast scroller ([state]): it draws the scroller over the
 * list, hands it the touches that start in the list's side margins, tells it the view size and
 * lets it keep the parents from intercepting its drag.
 */
class ScrollbarViewController(
    launcher: LauncherComponent,
    private val recyclerView: RecyclerView,
    private val scrollView: ScrollbarView,
    handle: ScrollbarHandle
) : TouchInterceptor {

    /**
     * Declared before the listeners and init, since Kotlin runs initializers in order and all of
     * them use state.
     */
    val state = ScrollbarState(launcher, scrollView, handle, recyclerView, this)

    private var scrollEnabled = true
    private var editMode = false

    /**
     * onDrawOver runs after the rows are drawn, so the scroller stays on top of them.
     */
    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun onDrawOver(c: Canvas, parent: RecyclerView, s: RecyclerView.State) {
            state.draw(c)
        }
    }

    private val touchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // Only a down event in a side margin is claimed. After that, RecyclerView sends the
            // rest of the gesture to onTouchEvent below.
            if (e.action != MotionEvent.ACTION_DOWN || !isTouchEnabled()) return false
            if (!state.isInLeftMargin(e.x) && !state.isInRightMargin(e.x)) return false
            // The list does not pass the down event on to onTouchEvent, so it is handled here.
            state.onTouchEvent(e)
            return true
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            state.onTouchEvent(e)
        }

        // Disallow requests from children are ignored. The scroller sets parent interception
        // itself through setInterceptEnabled.
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    private val layoutListener = View.OnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
        if (r - l != or - ol || b - t != ob - ot) {
            state.onSizeChanged(r - l, b - t, or - ol, ob - ot)
        }
    }

    init {
        // ScrollbarState casts the layout manager to LinearLayoutManager, so one is installed when
        // none is set.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }
        recyclerView.addItemDecoration(decoration)
        recyclerView.addOnItemTouchListener(touchListener)
        scrollView.addOnLayoutChangeListener(layoutListener)
        // A view that is already laid out reports no change until its next layout. Its current
        // size is therefore handed over here, with an old size of 0.
        if (scrollView.width > 0) {
            state.onSizeChanged(scrollView.width, scrollView.height, 0, 0)
        }
    }

    private fun isTouchEnabled() = scrollEnabled && !editMode

    /** Shows [adapter]'s rows in the home list. */
    fun bind(adapter: RecyclerView.Adapter<*>) {
        recyclerView.adapter = adapter
    }

    /** A null value (not known yet) leaves the scroller usable. */
    fun setScrollEnabled(enabled: Boolean?) {
        // Both null and true enable scrolling; only false disables it.
        scrollEnabled = enabled != false
        // Turning touches off ends a running drag without animation.
        if (!isTouchEnabled()) state.stopDrag(false)
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        if (!isTouchEnabled()) state.stopDrag(false)
    }

    fun reset() {
        state.reset()
    }

    fun destroy() {
        // Ending the drag first posts the restore of parent interception before the listeners are
        // removed.
        state.stopDrag(false)
        recyclerView.removeItemDecoration(decoration)
        recyclerView.removeOnItemTouchListener(touchListener)
        scrollView.removeOnLayoutChangeListener(layoutListener)
    }

    override fun setInterceptEnabled(enabled: Boolean) {
        // When the list has no parent, the call is skipped. Passing !enabled asks the parent to
        // stop intercepting while interception is disabled.
        recyclerView.parent?.requestDisallowInterceptTouchEvent(!enabled)
    }
}
