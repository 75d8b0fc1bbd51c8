/*
 * Integer, float and long range helpers that mirror the Kotlin standard library: half-open and
 * descending ranges, stepping, and clamping values to bounds.
 */
package unnamed

public infix fun Int.until(to: Int): IntRange {
    // to - 1 would wrap at Int.MIN_VALUE to Int.MAX_VALUE, so that case returns an empty range
    // instead. Example: 3 until 3 gives IntRange(3, 2), which is empty.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}
public fun Int.downTo(to: Int): IntProgression {
    // Example: 5.downTo(2) gives 5, 4, 3, 2. A larger target gives an empty progression.
    return IntProgression.fromClosedRange(this, to, -1)
}
public infix fun IntProgression.step(step: Int): IntProgression {
    StepValidator.checkStepPositive(step > 0, step)
    // The new step takes the receiver's direction: (10 downTo 1) step 3 gives 10, 7, 4, 1.
    // fromClosedRange moves last to a reachable value, so (1..10) step 4 ends at 9.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Equal bounds return that bound. Example: 15.coerceIn(0, 10) gives 10.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}
public fun Float.coerceIn(minimumValue: Float, maximumValue: Float): Float {
    // Comparisons with NaN are false, so a NaN receiver is returned unchanged.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}
public fun Float.coerceAtLeast(minimumValue: Float): Float {
    // Example: -3f.coerceAtLeast(0f) gives 0f.
    return if (this < minimumValue) minimumValue else this
}
public fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}
public fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}
public fun Float.coerceAtMost(maximumValue: Float): Float {
    // Example: 7.5f.coerceAtMost(5f) gives 5f.
    return if (this > maximumValue) maximumValue else this
}
public fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}
public fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}
