/*
 * Serializes sets while keeping insertion order: the base collection serializer decodes by filling
 * a LinkedHashSet builder element by element, then returns that builder as the set.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.setSerialDescriptor

internal class LinkedHashSetSerializer<E>(
    eSerializer: KSerializer<E>
) : CollectionSerializer<E, Set<E>, LinkedHashSet<E>>(eSerializer) {
    override val descriptor: SerialDescriptor = setSerialDescriptor(eSerializer.descriptor)
    override fun toBuilder(set: Set<E>): LinkedHashSet<E> =
        set as? LinkedHashSet<E> ?: LinkedHashSet(set)

    override fun Set<E>.sizeOf(): Int = size
    override fun Set<E>.iteratorOf(): Iterator<E> = iterator()
    override fun LinkedHashSet<E>.builderSize(): Int = size
    /**
     * The builder already is the result, so no copy is made.
     */
    override fun LinkedHashSet<E>.toSet(): Set<E> = this
    override fun builder(): LinkedHashSet<E> = LinkedHashSet()
    /**
     * The index is unused; a duplicate element is dropped, keeping its first position.
     */
    override fun LinkedHashSet<E>.addElement(index: Int, element: E) { add(element) }
    override fun LinkedHashSet<E>.writeEmpty(capacity: Int) {}
}
