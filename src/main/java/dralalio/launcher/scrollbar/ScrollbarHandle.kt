package dralalio.launcher.scrollbar

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The handle that follows the finger beside the fast scroller on the home list.
 */
class ScrollbarHandle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs)
