package dralalio.launcher.imported

import android.graphics.Bitmap
import java.util.Arrays

/**
 * Content hash of a bitmap: equal pixels and size give an equal hash.
 */
object BitmapCodec {

    fun hash(bitmap: Bitmap): Int {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Width and height enter the hash, so the same pixels in another shape usually hash
        // differently; unequal bitmaps can still collide.
        return 31 * (31 * width + height) + Arrays.hashCode(pixels)
    }
}
