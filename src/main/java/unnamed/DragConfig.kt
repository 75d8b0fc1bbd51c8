package unnamed

/** How far and how freely a [DragController] lets its view travel, starting from [minValue]. */
class DragConfig(val minValue: Float) {
    var friction: Float = 1f
        private set
    /**
     * Used as the fling's upper bound on the property, not added to minValue.
     */
    var maxDistance: Float = Float.MAX_VALUE
        private set

    fun setFriction(value: Float) {
        friction = value
    }

    fun setMaxDistance(value: Float) {
        maxDistance = value
    }
}
