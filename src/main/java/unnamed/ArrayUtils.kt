/*
 * Inline helpers that wrap one element in an immutable list or return elements as an Object[]
 * array.
 */
package unnamed

/**
 * Returns an immutable list containing only the specified element.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun <T> singletonList(element: T): List<T> {
    return java.util.Collections.singletonList(element)
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun <T> copyToObjectArray(elements: Array<out T>, shouldCopy: Boolean): Array<Any?> {
    @Suppress("UNCHECKED_CAST") val array = when {
        // Only when shouldCopy is true and the runtime class is exactly Object[] is the input
        // array reused without copying.
        !shouldCopy || elements.javaClass != Array<Any>::class.java ->
            java.util.Arrays.copyOf(elements, elements.size, Array<Any?>::class.java)
        else ->
            @Suppress("UNCHECKED_CAST")
            (elements as Array<Any?>)
    }
    return array
}
