package dralalio.launcher.util

/**
 * Example: fraction(100, 200, 150) is 0.5f, and lerp(0f, 10f, 0.5f) is 5f.
 */
object Interpolator {
    /**
     * Position of [value] between [start] and [end] as a fraction (0 at start, 1 at end).
     */
    fun fraction(start: Long, end: Long, value: Long): Float =
        (value - start).toFloat() / (end - start).toFloat()

    /**
     * Linear interpolation from [from] to [to] by [fraction].
     */
    fun lerp(from: Float, to: Float, fraction: Float): Float = from + (to - from) * fraction
}
