package unnamed

/** The shared base of the iterable helpers' facade. */
internal open class IterableUtilsBase

/**
 * Wraps a sequence that can be walked only once and keeps what it yields, so this one can be
 * iterated again, also while another walk is in progress.
 */
internal class CachedIterable<T>(private val sequence: Sequence<T>) : Sequence<T> {
    private val cached = ArrayList<T>()
    private var source: Iterator<T>? = null

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        private var index = 0

        // One lock over all walks, so each source element is pulled once; each iterator keeps its
        // own index.
        override fun hasNext(): Boolean = synchronized(cached) { index < cached.size || pull() }

        override fun next(): T = synchronized(cached) {
            // Calling hasNext under the same lock works because Java monitors are reentrant.
            if (!hasNext()) throw NoSuchElementException()
            cached[index++]
        }
    }

    /** Takes the next element of the wrapped sequence into the cache; false when it has no more. */
    private fun pull(): Boolean {
        // The wrapped sequence is iterated once, starting at the first pull.
        val iterator = source ?: sequence.iterator().also { source = it }
        if (!iterator.hasNext()) return false
        cached.add(iterator.next())
        return true
    }
}
