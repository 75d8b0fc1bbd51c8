package dralalio.launcher.util

import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * Shared interpolators: views that come in slow down as they arrive, views that leave speed up.
 */
object Interpolators {

    /**
     * One instance of each is created, and every caller gets that same instance.
     */
    private val show: Interpolator = DecelerateInterpolator()
    private val hide: Interpolator = AccelerateInterpolator()

    fun showInterpolator(): Interpolator = show

    fun hideInterpolator(): Interpolator = hide

    /**
     * slideIn and slideOut return the same objects as showInterpolator and hideInterpolator.
     */
    fun slideIn(): Interpolator = show

    fun slideOut(): Interpolator = hide
}
