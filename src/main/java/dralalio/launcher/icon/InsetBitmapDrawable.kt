/*
 * Draws the bitmap shrunk by scale and centred in the bounds. Scale 0.8 gives an inset fraction of
 * 0.1, so bounds 0..100 become 10..90. Both axes use the bounds width, and before any bounds
 * change the bitmap is drawn at its own size.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

class InsetBitmapDrawable(bitmap: Bitmap, scale: Float) : BitmapIconDrawable(bitmap) {

	private val inset: Float
	private var insetBounds: Rect

	init {
		inset = (1 - scale) / 2f
		insetBounds = Rect(0, 0, bitmap.width, bitmap.height)
	}

	override fun draw(canvas: Canvas) {
		canvas.drawBitmap(bitmap, null, insetBounds, paint)
	}

	override fun onBoundsChange(bounds: Rect) {
		super.onBoundsChange(bounds)
		if (bounds == null) return
		val insetPx = (bounds.right - bounds.left) * inset
		insetBounds = Rect(
				(bounds.left + insetPx).toInt(),
				(bounds.top + insetPx).toInt(),
				(bounds.right - insetPx).toInt(),
				(bounds.bottom - insetPx).toInt()
		)
	}
}
