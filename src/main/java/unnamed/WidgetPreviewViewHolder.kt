/*
 * View holder that puts a header text and an icon on its inherited views, either unconditionally
 * or while reporting whether both are usable.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherComponent

open class WidgetPreviewViewHolder(
    controller: LauncherComponent,
    dragHandler: ItemDragHandler,
    itemView: View,
    longClickable: Boolean
) : HeaderIconViewHolder(controller, dragHandler, itemView, longClickable) {

    fun setTextAndIcon(text: CharSequence, icon: Drawable?) {
        headerView.text = text
        super.resetIcon(icon)
    }

    /**
     * The text is set even when false is returned; true needs the icon call to succeed and then a
     * non-empty text.
     */
    fun isTextAndIconReady(text: CharSequence, icon: Drawable?): Boolean {
        headerView.text = text
        return super.setIconDrawable(icon) && text.isNotEmpty()
    }
}
