/*
 * Resolves a Typeface for a dialog, either from a font resource id or from a theme attribute
 * pointing at one; a failure while loading the font is printed and yields null.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.utils.MDUtil

/**
 * Loads a typeface from the font resource [typefaceRes] or from the theme attribute [typefaceAttr],
 * using the [Context] of the dialog.
 */
fun loadTypeface(dialog: MaterialDialog, typefaceRes: Int? = null, typefaceAttr: Int? = null): Typeface? {
    MDUtil.assertOneSet("font", typefaceAttr, typefaceRes)
    // When typefaceRes is null, this branch returns early with the attribute's font, and throws if
    // typefaceAttr is null too; otherwise execution continues to the direct load below.
    typefaceRes ?: typefaceAttr?.let {
        return dialog.context.theme.obtainStyledAttributes(intArrayOf(it)).run {
            try {
                // An attribute the theme leaves unset gives resource id 0, so the result is null.
                when (val resourceId = getResourceId(0, 0)) {
                    0 -> null
                    else -> loadTypefaceResource(context = dialog.context, typefaceRes = resourceId)
                }
            } finally {
                recycle()
            }
        }
    } ?: throw IllegalArgumentException("Required value was null.")

    return loadTypefaceResource(dialog.context, typefaceRes!!)
}

private fun loadTypefaceResource(context: Context, typefaceRes: Int): Typeface? = try {
    ResourcesCompat.getFont(context, typefaceRes)
} catch (e: Throwable) {
    e.printStackTrace()
    null
}
