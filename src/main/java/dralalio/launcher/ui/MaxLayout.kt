/*
 * Caps the vertical LinearLayout's measured height at maxHeight.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A vertical layout that never grows taller than its maximum height.
 */
class MaxLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var maxHeight = Int.MAX_VALUE

    fun setMaxHeight(height: Int) {
        if (maxHeight != height) {
            maxHeight = height
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        // A maxHeight of zero or less, or the Int.MAX_VALUE default, leaves the parent's spec
        // untouched.
        if (maxHeight in 1 until Int.MAX_VALUE) {
            val mode = View.MeasureSpec.getMode(heightMeasureSpec)
            val size = View.MeasureSpec.getSize(heightMeasureSpec)
            // With EXACTLY 1200 and a maxHeight of 800, the spec becomes AT_MOST 800; with
            // UNSPECIFIED, it also becomes AT_MOST 800. Either way, the layout may end up shorter
            // than the parent offered.
            val limit = if (mode == View.MeasureSpec.UNSPECIFIED) maxHeight else minOf(size, maxHeight)
            heightSpec = View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
