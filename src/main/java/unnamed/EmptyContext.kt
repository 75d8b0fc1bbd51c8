/*
 * A coroutine context with no elements that acts as the identity: adding a context returns that
 * context, lookups find nothing, and removing keys or folding changes nothing.
 */
package unnamed

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

object EmptyContext : CoroutineContext, Serializable {
    override operator fun plus(context: CoroutineContext): CoroutineContext {
        return context
    }

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        return null
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return this
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        return initial
    }

    /**
     * A constant hash stays consistent because this object has a single instance.
     */
    override fun hashCode(): Int {
        return 0
    }

    override fun toString(): String {
        return "EmptyCoroutineContext"
    }
}
