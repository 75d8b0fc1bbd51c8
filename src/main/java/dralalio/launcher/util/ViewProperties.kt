package dralalio.launcher.util

import android.view.View
import androidx.dynamicanimation.animation.FloatPropertyCompat

/**
 * View properties for spring animations that the animation library does not name itself.
 */
object ViewProperties {

    /**
     * One shared instance. The string is the name the animation library gives this property.
     */
    private val ELEVATION = object : FloatPropertyCompat<View>("elevation") {
        override fun getValue(view: View): Float = view.elevation

        override fun setValue(view: View, value: Float) {
            view.elevation = value
        }
    }

    fun elevation(): FloatPropertyCompat<View> = ELEVATION
}
