/*
 * Adapts iterators and sequences into CachedIterable, wrapping each source at most once.
 */
package unnamed

internal open class IterableUtils : IterableUtilsBase() {
    companion object {
        @JvmStatic
        fun <T : Any?> fromIterator(iterator: Iterator<out T>): Sequence<T> {
            // This sequence returns the same iterator object on every iterator() call rather than
            // creating a new one.
            return cachedIterable(object : Sequence<T> {
                override fun iterator(): Iterator<T> {
                    return iterator
                }
            })
        }

        @JvmStatic
        fun <T : Any?> cachedIterable(sequence: Sequence<out T>): Sequence<T> {
            return when {
                // An input that is already a CachedIterable is returned unchanged through an
                // unchecked cast, so it is never wrapped twice.
                sequence is CachedIterable<*> -> {
                    sequence as Sequence<T>
                }
                else -> {
                    CachedIterable(sequence)
                }
            }
        }
    }
}
