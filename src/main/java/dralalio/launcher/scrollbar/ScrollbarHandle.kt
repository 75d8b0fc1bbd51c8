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
) : View(context, attrs) {

    /** The section the handle points at, read out for accessibility. */
    var currentSection: RowItem? = null
        private set

    /** Places the handle's top left corner at the given position in its parent. */
    fun moveTo(x: Int, y: Int) {
        // These set the view's translation, so the handle moves without a new layout pass.
        this.x = x.toFloat()
        this.y = y.toFloat()
    }

    fun setCurrentSection(section: RowItem?) {
        currentSection = section
        // A null section also clears the description.
        contentDescription = section?.title
    }
}
