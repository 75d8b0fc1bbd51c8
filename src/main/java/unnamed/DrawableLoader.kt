package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Loads colours and drawables of the app's resources for the context's theme.
 */
object DrawableLoader {

    @JvmStatic
    fun getColor(context: Context, res: Int): Int = ContextCompat.getColor(context, res)

    /**
     * Null when the resource gives no drawable; callers must handle it.
     */
    @JvmStatic
    fun get(context: Context, res: Int): Drawable? = ContextCompat.getDrawable(context, res)
}

typealias Drawables = DrawableLoader
