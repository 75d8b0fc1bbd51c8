package dralalio.launcher.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherApplication

/**
 * The music note shown on the wallpaper: [note] tinted dark over light wallpapers and white over
 * dark ones, as the launcher's text is.
 */
class MusicNoteDrawable(private val note: Drawable?) : Drawable() {

    /** Decides the tint; set before the first draw. */
    var context: Context? = null
        set(value) {
            field = value
            // A null context always gives the white tint.
            val dark = value != null && LauncherApplication.obtainComponent(value).themeManager.isDarkText
            // mutate keeps this tint off other drawables that share the note's state.
            note?.mutate()?.setTint(if (dark) DARK_NOTE else Color.WHITE)
            invalidateSelf()
        }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The note always fills the whole bounds of this drawable.
        note?.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        note?.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        note?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        note?.colorFilter = colorFilter
    }

    /**
     * -1 means no intrinsic size. This is used when there is no note.
     */
    override fun getIntrinsicWidth(): Int = note?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight(): Int = note?.intrinsicHeight ?: -1

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        /**
         * Black with alpha 0xDE, which is about 87% opaque.
         */
        private const val DARK_NOTE = 0xDE000000.toInt()
    }
}
