package unnamed

import android.graphics.Rect
import android.view.View
import android.view.WindowInsets
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.util.ActivityLaunchHelper
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/*
 * The spring and inset helpers of the purchase sheets, called as ActivityLaunchHelper members.
 */

/**
 * Gives [animation] a spring of this stiffness; the spring starts once a final position is set
 * (animateToFinalPosition).
 */
fun ActivityLaunchHelper.startSpring(animation: SpringAnimation, stiffness: Float) {
    // No-bouncy damping (ratio 1) lets the spring settle without overshooting its final position.
    animation.spring = SpringForce().setStiffness(stiffness)
        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
}

/** Suspends until [animation] has come to rest (at once when it is not running). */
suspend fun ActivityLaunchHelper.awaitSpring(animation: SpringAnimation) {
    // A spring that is not running never fires its end listener, so waiting on it would never
    // resume.
    if (!animation.isRunning) return
    suspendCancellableCoroutine<Unit> { continuation ->
        val listener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(a: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
                // The listener removes itself, so it fires only once and listeners do not pile up
                // across waits.
                animation.removeEndListener(this)
                // Guards against resuming a continuation that was already cancelled.
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
        animation.addEndListener(listener)
        // On cancellation the listener is removed, so the animation stops holding the coroutine.
        continuation.invokeOnCancellation { animation.removeEndListener(listener) }
    }
}

/** Suspends until [animation] has come to rest; the same wait as [awaitSpring]. */
suspend fun ActivityLaunchHelper.awaitSpringEnd(animation: SpringAnimation) = awaitSpring(animation)

/**
 * Calls [apply] with the view, the window insets and the view's own padding (as laid out) each
 * time insets are dispatched to [view].
 */
fun ActivityLaunchHelper.applyInsetPadding(view: View, apply: (View, WindowInsets, Rect) -> Unit) {
    // Captured once, before any insets arrive, so apply always gets the padding from layout and
    // not padding set by an earlier call.
    val padding = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
    view.setOnApplyWindowInsetsListener { v, insets ->
        apply(v, insets, padding)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    // A view that is not attached does not get insets dispatched, so the request waits for attach;
    // the attach listener then removes itself.
    if (view.isAttachedToWindow) view.requestApplyInsets()
    else view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            v.removeOnAttachStateChangeListener(this)
            v.requestApplyInsets()
        }

        override fun onViewDetachedFromWindow(v: View) {}
    })
}
