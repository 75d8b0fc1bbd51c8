package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.TypedValue
import androidx.core.graphics.ColorUtils
import dralalio.launcher.R

/**
 * The theme colour taken from the wallpaper: [color] is the base (toolbar) colour, and the text,
 * icon and accent colours are derived from it so they stay readable on it.
 */
class PaletteColor(val color: Int) {

    /** Only an opaque, non-zero colour can serve as a base colour. */
    val isValid: Boolean get() = color != 0 && Color.alpha(color) == 0xFF

    /**
     * Relative luminance runs from 0 to 1; above 0.5 counts as light, so dark text is used.
     */
    private val isLight: Boolean get() = ColorUtils.calculateLuminance(color) > 0.5

    fun baseColor(): Int = color

    fun textColor(): Int = if (isLight) DARK_TEXT else Color.WHITE

    fun iconColor(): Int = textColor()

    /** A shade of the base colour that stands out from it: darker on light bases, lighter on dark. */
    fun accentColor(): Int =
        ColorUtils.blendARGB(color, if (isLight) Color.BLACK else Color.WHITE, 0.4f)

    fun writeTo(editor: SharedPreferences.Editor) {
        // Read back by fromPrefs under the same key.
        editor.putInt(KEY_PALETTE_COLOR, color)
    }

    /**
     * Equality and hash rest on the colour alone, so two palettes of one colour are
     * interchangeable.
     */
    override fun equals(other: Any?): Boolean = other is PaletteColor && other.color == color

    override fun hashCode(): Int = color

    override fun toString(): String = "PaletteColor(#${Integer.toHexString(color)})"

    companion object {
        private const val KEY_PALETTE_COLOR = "dralalio.launcher.key.PALETTE_COLOR"
        /**
         * Black with alpha 0xDE, a slightly translucent dark text.
         */
        private const val DARK_TEXT = 0xDE000000.toInt()

        /** The colour stored by [writeTo], or null when none was stored yet. */
        fun fromPrefs(prefs: SharedPreferences): PaletteColor? =
            if (prefs.contains(KEY_PALETTE_COLOR)) PaletteColor(prefs.getInt(KEY_PALETTE_COLOR, 0)) else null

        fun defaultFor(context: Context) = PaletteColor(context.getColor(R.color.palette_default))

        /** The primary colour of [context]'s theme, or the default colour when it has none. */
        fun from(context: Context): PaletteColor {
            val value = TypedValue()
            // An attribute that resolves to anything but a colour value, such as a drawable or
            // state list, falls back to the default.
            return if (context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                PaletteColor(value.data)
            } else defaultFor(context)
        }

        /** A palette for a wallpaper colour; null for a colour that is not opaque. */
        fun create(context: Context, color: Int): PaletteColor? =
            if (Color.alpha(color) == 0xFF) PaletteColor(color) else null
    }
}
