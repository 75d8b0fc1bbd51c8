package unnamed

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

/**
 * Plays a drag of [view]: a fling with the configured velocity and friction, held within the
 * configured distance, that springs back to the offset it is given.
 */
class DragController(private val view: View, private val direction: DragDirection) {
    /**
     * Defaults: friction 1, lower bound 0, no upper bound, and zero velocity until set.
     */
    private var config = DragConfig(0f)
    private var velocity = 0f

    fun setConfig(value: DragConfig) {
        config = value
    }

    fun setVelocity(value: Float) {
        velocity = value
    }

    /** Starts the drag; the view comes to rest at [offset]. */
    fun setOffset(offset: Float) {
        // The fling stays between minValue and maxDistance on the chosen translation axis.
        val fling = FlingAnimation(view, direction.property)
            .setStartVelocity(velocity)
            .setFriction(config.friction)
            .setMinValue(config.minValue)
            .setMaxValue(config.maxDistance)
        // Runs when the fling ends, even if cancelled; the spring then settles at offset with a
        // medium bounce.
        fling.addEndListener { _: DynamicAnimation<*>, _: Boolean, _: Float, _: Float ->
            SpringAnimation(view, direction.property, offset)
                .setSpring(SpringForce(offset).setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY))
                .start()
        }
        fling.start()
    }
}
