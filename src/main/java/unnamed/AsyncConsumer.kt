/*
 * Base type for consumers that receive a T through a suspending call.
 */
package unnamed

abstract class AsyncConsumer<T> {
    abstract suspend fun invokeAsync(t: T)
}
