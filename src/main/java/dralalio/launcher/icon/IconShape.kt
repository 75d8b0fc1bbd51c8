package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.sqrt

/**
 * The round icon shape of one icon size: [scaleFor] tells how far an icon must shrink so that
 * everything it draws fits inside the circle of that size.
 */
class IconShape private constructor(private val size: Int) {

    fun scaleFor(icon: Drawable): Float {
        // Without a size there is nothing to measure, so the icon keeps its size.
        if (size <= 0) return 1f
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val oldBounds = Rect(icon.bounds)
        icon.setBounds(0, 0, size, size)
        icon.draw(Canvas(bitmap))
        // The caller's bounds come back, so measuring leaves the icon's layout as it was.
        icon.bounds = oldBounds

        val pixels = IntArray(size * size)
        bitmap.getPixels(pixels, 0, size, 0, 0, size, size)
        bitmap.recycle()

        // The farthest visible pixel from the centre decides the scale.
        val centre = size / 2f
        var maxDistanceSq = 0f
        for (y in 0 until size) {
            // Distances are taken to pixel centres, hence the half-pixel offset.
            val dy = y + 0.5f - centre
            for (x in 0 until size) {
                // Pixels with alpha 40 or less count as empty, so faint edges and shadows do not
                // shrink the icon.
                if (Color.alpha(pixels[y * size + x]) <= ALPHA_THRESHOLD) continue
                val dx = x + 0.5f - centre
                val d = dx * dx + dy * dy
                if (d > maxDistanceSq) maxDistanceSq = d
            }
        }
        val radius = sqrt(maxDistanceSq)
        // For example, size 100 has centre 50. A farthest pixel at 62.5 gives 0.8. A fully
        // transparent icon gives 1.
        return if (radius > centre) centre / radius else 1f
    }

    companion object {
        private const val ALPHA_THRESHOLD = 40

        fun forSize(size: Int) = IconShape(size)
    }
}
