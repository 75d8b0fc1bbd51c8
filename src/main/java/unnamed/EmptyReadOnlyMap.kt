/*
 * A stateless empty read-only map: every lookup misses and every view is empty.
 */
package unnamed

import java.io.Serializable

internal object EmptyReadOnlyMap : Map<Any?, Nothing>, Serializable {
    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Nothing): Boolean = false
    override fun get(key: Any?): Nothing? = null
    override val entries: Set<Map.Entry<Any?, Nothing>>
        get() = emptySet()
    override val keys: Set<Any?>
        get() = emptySet()
    override val size: Int
        get() = 0
    override val values: Collection<Nothing>
        get() = emptyList()
    override fun isEmpty(): Boolean = true
    /**
     * Equal to any empty map, and hashCode 0 matches the sum of entry hashes for no entries,
     * keeping the Map equality contract.
     */
    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"
}
