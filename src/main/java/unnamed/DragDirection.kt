package unnamed

import androidx.dynamicanimation.animation.DynamicAnimation

/** The axis a [DragController] moves its view along. */
enum class DragDirection(val property: DynamicAnimation.ViewProperty) {
    /**
     * Horizontal drags move translationX, vertical ones translationY.
     */
    HORIZONTAL(DynamicAnimation.TRANSLATION_X),
    VERTICAL(DynamicAnimation.TRANSLATION_Y)
}
