/*
 * Draws a bitmap stretched over the drawable's bounds with anti-aliasing and bitmap filtering, and
 * reports the bitmap's own size as its intrinsic size. Setting enabled to false applies one greyed
 * colour filter that all instances share and that is built on first use. The public alpha and
 * colour filter setters throw, so the paint's filter changes only through enabled.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

open class BitmapIconDrawable(val bitmap: Bitmap) : Drawable() {

	companion object {
		private val cachedDisabledColorFilter by lazy { createDisabledColorFilter() }

		private fun createDisabledColorFilter(): ColorFilter {
			val DISABLED_BRIGHTNESS = 0.5f
			val level = 0f

			if (level >= 1.0f && level < 0.5f) {
				return PorterDuffColorFilter(
						Color.argb((255 * DISABLED_BRIGHTNESS).toInt(), 255, 255, 255),
						PorterDuff.Mode.SRC_ATOP)
			} else {
				// Saturation 0 turns the result grey. The brightness matrix is pre-concatenated,
				// so it acts on each pixel first and maps each channel c to 0.5·c + 127.5. Black
				// becomes 127.5 and white stays 255, which pushes every disabled icon into the
				// light half.
				val m1 = ColorMatrix()
				val brightnessMatrix = ColorMatrix()
				// Greyscale, then scaled and lifted towards white
				m1.setSaturation(0f)
				if (level < 0.5f) {
					val a = brightnessMatrix.array
					a[0] = DISABLED_BRIGHTNESS
					a[6] = DISABLED_BRIGHTNESS
					a[12] = DISABLED_BRIGHTNESS
					a[4] = 255.0f * DISABLED_BRIGHTNESS
					a[9] = 255.0f * DISABLED_BRIGHTNESS
					a[14] = 255.0f * DISABLED_BRIGHTNESS

					m1.preConcat(brightnessMatrix)
				}
				return ColorMatrixColorFilter(m1)
			}
		}
	}

	protected val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

	override fun draw(canvas: Canvas) {
		canvas.drawBitmap(bitmap, null, bounds, paint)
	}

	override fun setAlpha(i: Int) {
		throw UnsupportedOperationException()
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
		throw UnsupportedOperationException()
	}

	override fun getOpacity(): Int {
		return PixelFormat.TRANSLUCENT
	}

	override fun getIntrinsicWidth(): Int {
		return bitmap.width
	}

	override fun getIntrinsicHeight(): Int {
		return bitmap.height
	}

	override fun getMinimumWidth(): Int {
		// This is zero until bounds have been set, and the same holds for the minimum height.
		return bounds.width()
	}

	override fun getMinimumHeight(): Int {
		return bounds.height()
	}

	var enabled = true
		set(value) {
			if (field != value) {
				field = value
				// Only a real change touches the shared paint and redraws; null removes the
				// filter, which restores the normal colours.
				paint.colorFilter = if (value) null else cachedDisabledColorFilter
				invalidateSelf()
			}
		}
}
