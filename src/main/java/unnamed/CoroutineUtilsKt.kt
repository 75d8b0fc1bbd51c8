/*
 * Casts a continuation to an exact type parameter; the unchecked cast is not checked at runtime.
 */
package unnamed

import kotlin.coroutines.Continuation

@Suppress("UNCHECKED_CAST",
)
fun <T> castContinuation(continuation: Continuation<in T>): Continuation<T> {
    return continuation as Continuation<T>
}

// Intentionally does nothing.
fun discardResult(continuation: Continuation<*>) {
}

// Intentionally does nothing.
fun ignoreResult(continuation: Continuation<*>) {
}
