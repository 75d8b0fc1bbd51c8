/*
 * Converts the px argument, taken as density-independent pixels, into pixels using the view's
 * display metrics.
 */
@file:JvmName("DimensionUtils")

package unnamed

import android.util.TypedValue
import android.view.View

fun dipToPx(view: View, px: Int): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        px.toFloat(),
        view.resources.displayMetrics
    )
}
