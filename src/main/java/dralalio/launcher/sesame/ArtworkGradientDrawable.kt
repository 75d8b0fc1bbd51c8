/*
 * Paints the bounds with a linear gradient from the top-left to the bottom-right corner and draws
 * a square icon centred on top. The gradient and the icon's bounds are only recomputed in
 * onBoundsChange, so bounds must be set before drawing. Alpha applies to both the gradient and the
 * icon, while a colour filter applies only to the gradient.
 */
package dralalio.launcher.sesame

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Default artwork: a diagonal gradient from [vibrant] to [muted] with [icon] centred on it,
 * [iconScale] of the smaller side in size.
 */
class ArtworkGradientDrawable(
    private val icon: Drawable,
    private val vibrant: Int,
    private val muted: Int,
    private val iconScale: Float
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        paint.shader = LinearGradient(
            bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.right.toFloat(), bounds.bottom.toFloat(),
            vibrant, muted, Shader.TileMode.CLAMP
        )
        // The icon side is iconScale times the smaller side. For example, bounds (0,0,200,100)
        // with iconScale 0.5 give size 50, left 100−25=75 and top 50−25=25.
        val size = (minOf(bounds.width(), bounds.height()) * iconScale).toInt()
        val left = bounds.centerX() - size / 2
        val top = bounds.centerY() - size / 2
        icon.setBounds(left, top, left + size, top + size)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        icon.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always reports translucent, whatever colours or alpha are set.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
