package unnamed

/** Returns a set containing only the specified [element]. */
public inline fun <T> singletonSet(element: T): Set<T> = java.util.Collections.singleton(element)
