/*
 * Throws IllegalArgumentException, naming the given step, whenever condition is false.
 */
package unnamed

internal class StepValidator : Placeholder() {
    companion object {
        @JvmStatic
        fun checkStepPositive(condition: Boolean, step: Number) {
            if (!condition) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
        }
    }
}
