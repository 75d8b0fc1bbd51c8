/*
 * Keeps the theme colour and the intensity apart, so either can change, and recombines them into
 * the tint whenever one is set.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * Wraps a drawable and tints it with the theme's primary text colour at a given intensity.
 */
class ThemedDrawable(drawable: Drawable?) : DrawableWrapper(drawable?.mutate()) {
    private var color: Int = 0
    private var intensity: Float = 1f

    fun applyColors(context: Context) {
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        try {
            // A theme without the attribute gives opaque black.
            color = attrs.getColor(0, 0xFF000000.toInt())
        } finally {
            attrs.recycle()
        }
        updateTint()
    }

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
        updateTint()
    }

    private fun updateTint() {
        // Only the alpha is scaled: 0xDE alpha (222) at intensity 0.5 gives 111, and any intensity
        // that pushes it past 255 clamps there.
        val alpha = (((color ushr 24) and 0xFF) * intensity).toInt().coerceIn(0, 255)
        setTint((alpha shl 24) or (color and 0xFFFFFF))
    }
}
