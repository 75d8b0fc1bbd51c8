/*
 * Reads a size only from real Collections and picks which Collection form of an Iterable to hand
 * back.
 */
package unnamed

fun <T> Iterable<T>.sizeOrDefault(default: Int): Int {
    return if (this is Collection<*>) size else default
}

private fun <T> Collection<T>.isLargeArrayList() = size > 2 && this is ArrayList<*>

fun<T> Iterable<T>.toCollectionPreferred(other: Iterable<T>): Collection<T> {
    return when {
        this is Set -> this
        // Example: a three-item ArrayList with a five-item other goes through toList(); with a
        // one-item other it is returned as is.
        this is Collection -> if (other is Collection && other.size < 2) this else if(isLargeArrayList()) this.toList() else this
        else -> this.toList()
    }
}
