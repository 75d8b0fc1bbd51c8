/*
 * Each member only forwards its argument to one LauncherUtils function and returns that result
 * unchanged.
 */
package dralalio.launcher.util

import android.content.res.Resources
import android.graphics.drawable.Drawable

object ViewUtils {

    /**
     * Reads the layout direction of [resources] into [LauncherUtils.isRtl].
     */
    fun init(resources: Resources) = LauncherUtils.updateLayoutDirection(resources)

    fun mutableCopy(drawable: Drawable): Drawable = LauncherUtils.mutateDrawable(drawable)

    fun isTrue(value: Boolean?): Boolean = LauncherUtils.nullToFalse(value)
}
