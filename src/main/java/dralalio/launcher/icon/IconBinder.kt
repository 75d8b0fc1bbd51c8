package dralalio.launcher.icon

import android.widget.ImageView

/**
 * Gives icon views the icon size of the current settings.
 */
class IconBinder(private val iconLoader: IconLoader) {

    /**
     * Only the view's size is set here, not its drawable.
     */
    fun bind(view: ImageView) {
        iconLoader.setViewSize(view)
    }
}
