/*
 * Reduces a wallpaper image to one dominant colour and a pair of light/dark hint flags.
 * fromDrawable uses a BitmapDrawable's own bitmap, or else renders the drawable into a small ARGB
 * bitmap, and passes the result to fromBitmap. fromBitmap shrinks large images, sorts the visible
 * pixels into colour buckets and averages their luminance.
 */
package unnamed

import android.app.WallpaperColors
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

/**
 * The dominant colour of a wallpaper image and the [WallpaperColors] hint flags that go with it:
 * [WallpaperColors.HINT_SUPPORTS_DARK_TEXT] for a light image, [WallpaperColors.HINT_SUPPORTS_DARK_THEME]
 * for a dark one.
 */
class PaletteResult(val color: Int, val flags: Int) {

    companion object {
        private const val SAMPLE_SIZE = 64

        fun fromDrawable(drawable: Drawable): PaletteResult {
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                return fromBitmap(drawable.bitmap)
            }
            // The sample takes the drawable's intrinsic size capped at 64, or 64 when that size is
            // missing (not positive). For example, 1080x1920 gives 64x64, and a width of 30 with
            // an unknown height gives 30x64.
            val w = drawable.intrinsicWidth.takeIf { it > 0 }?.coerceAtMost(SAMPLE_SIZE) ?: SAMPLE_SIZE
            val h = drawable.intrinsicHeight.takeIf { it > 0 }?.coerceAtMost(SAMPLE_SIZE) ?: SAMPLE_SIZE
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // The drawable's bounds are saved and put back, so sampling it leaves its bounds
            // unchanged.
            val bounds = drawable.copyBounds()
            drawable.setBounds(0, 0, w, h)
            drawable.draw(Canvas(bitmap))
            drawable.bounds = bounds
            return fromBitmap(bitmap)
        }

        fun fromBitmap(bitmap: Bitmap): PaletteResult {
            // If either side is over 64, the image is scaled to exactly 64x64 without keeping its
            // aspect ratio. Smaller bitmaps are read as they are.
            val scaled = if (bitmap.width > SAMPLE_SIZE || bitmap.height > SAMPLE_SIZE) {
                Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, true)
            } else bitmap
            val pixels = IntArray(scaled.width * scaled.height)
            scaled.getPixels(pixels, 0, scaled.width, 0, 0, scaled.width, scaled.height)

            // Pixels are counted in buckets of 4 bits per channel; the dominant colour is the
            // mean of the fullest bucket.
            val counts = HashMap<Int, IntArray>()
            var luminance = 0.0
            var opaque = 0
            for (p in pixels) {
                // Pixels with alpha under 0x80 count toward neither the colour nor the luminance.
                if (Color.alpha(p) < 0x80) continue
                opaque++
                luminance += ColorUtils.calculateLuminance(p or 0xFF000000.toInt())
                // The key keeps the top 4 bits of each channel, giving 4096 possible buckets. For
                // example, red 0xF3, green 0x10 and blue 0x7A give key 0xF17.
                val key = (Color.red(p) shr 4 shl 8) or (Color.green(p) shr 4 shl 4) or (Color.blue(p) shr 4)
                val sum = counts.getOrPut(key) { IntArray(4) }
                sum[0]++
                sum[1] += Color.red(p)
                sum[2] += Color.green(p)
                sum[3] += Color.blue(p)
            }
            // An image with no counted pixels has no buckets and yields colour 0 with no flags.
            // This also skips the division by opaque == 0 below.
            val top = counts.values.maxByOrNull { it[0] } ?: return PaletteResult(0, 0)
            // Each channel is the integer mean of that channel over the bucket's pixels.
            val color = Color.rgb(top[1] / top[0], top[2] / top[0], top[3] / top[0])

            val mean = luminance / opaque
            var flags = 0
            // A mean luminance between 0.25 and 0.5 sets neither flag.
            if (mean > 0.5) flags = flags or WallpaperColors.HINT_SUPPORTS_DARK_TEXT
            if (mean < 0.25) flags = flags or WallpaperColors.HINT_SUPPORTS_DARK_THEME
            return PaletteResult(color, flags)
        }
    }
}
