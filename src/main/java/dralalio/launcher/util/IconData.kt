/*
 * Encodes a bitmap to PNG and hashes it, using 0 when encoding fails.
 */
package dralalio.launcher.util

import android.graphics.Bitmap
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.imported.BitmapCodec

class IconData(bitmap: Bitmap) {
    val bytes = IconLoader.bitmapToPng(bitmap)
    val hash = if (bytes == null) 0 else BitmapCodec.hash(bitmap)
}
