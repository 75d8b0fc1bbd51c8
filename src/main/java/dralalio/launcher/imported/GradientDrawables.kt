package dralalio.launcher.imported

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.Gravity

object GradientDrawables {

    /**
     * A scrim that is [color] at the [gravity] edge and fades to transparent at the opposite
     * edge. The alpha follows a cubic curve sampled at [steps] stops, so the fade has no visible
     * edge where it ends.
     */
    fun createRoundedDrawable(color: Int, steps: Int, gravity: Int): Drawable {
        // A gradient needs two colours, and this also keeps stops - 1 from being zero.
        val stops = steps.coerceAtLeast(2)
        val colors = IntArray(stops)
        val alpha = Color.alpha(color)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Stop 0 lies at the gravity edge and carries the full colour.
        for (i in 0 until stops) {
            // For example, 5 stops give x = 1, 0.75, 0.5, 0.25, 0, so alpha fractions of about 1,
            // 0.42, 0.13, 0.02 and 0.
            val x = 1f - i / (stops - 1f)
            // Only alpha changes, so the fade keeps its hue and does not darken.
            colors[i] = Color.argb((alpha * x * x * x).toInt(), red, green, blue)
        }

        val vertical = gravity and Gravity.VERTICAL_GRAVITY_MASK
        val horizontal = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
        val drawable = PaintDrawable()
        drawable.shape = RectShape()
        drawable.shaderFactory = object : ShapeDrawable.ShaderFactory() {
            // Called with the drawable's size, so the gradient always spans its current bounds.
            override fun resize(width: Int, height: Int): Shader {
                val w = width.toFloat()
                val h = height.toFloat()
                // With no left or right gravity both x ends are 0 and the gradient runs only
                // vertically.
                val x0 = when (horizontal) {
                    Gravity.LEFT -> 0f
                    Gravity.RIGHT -> w
                    else -> 0f
                }
                val x1 = when (horizontal) {
                    Gravity.LEFT -> w
                    Gravity.RIGHT -> 0f
                    else -> 0f
                }
                val y0 = when (vertical) {
                    Gravity.TOP -> 0f
                    Gravity.BOTTOM -> h
                    else -> 0f
                }
                val y1 = when (vertical) {
                    Gravity.TOP -> h
                    Gravity.BOTTOM -> 0f
                    else -> 0f
                }
                return LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP)
            }
        }
        return drawable
    }
}
