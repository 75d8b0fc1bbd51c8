/*
 * Immutable key-value pair implementing Map.Entry, with equality and hashing over both fields.
 */
package unnamed

class ReadOnlyMapEntry<K, out V>(key: K, value: V) : Map.Entry<K, V> {

    override val key: K = key
    override val value: V = value

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        // Only other ReadOnlyMapEntry instances can match, not other Map.Entry implementations.
        other is ReadOnlyMapEntry<*, *> -> other.let { x -> key == x.key && value == x.value }
        else -> false
    }

    override fun hashCode(): Int = (key?.hashCode() ?: 0) * 31 + (value?.hashCode() ?: 0)

    override fun toString(): String = "MapEntry(key=$key, value=$value)"
}
