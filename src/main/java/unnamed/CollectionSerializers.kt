/*
 * Writes and reads collections and maps with kotlinx.serialization, while subclasses supply the
 * hooks for size, iteration and building. Serializing opens a collection of the reported size and
 * writes each element, or each key and then its value, at indices in a row. Deserializing always
 * goes through merge. Merge starts a builder from a previous value, or an empty one, and reads
 * either sequentially when the decoder knows the size up front, or index by index until
 * DECODE_DONE. Indices start after what the builder already holds, so merged items land after the
 * existing ones.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a collection [C] as a list of its elements and reads it back through a builder [B]:
 * the public-API form of the collection serializers that kotlinx.serialization keeps internal.
 */
abstract class CollectionSerializer<E, C, B>(private val eSerializer: KSerializer<E>) : KSerializer<C> {
    /**
     * Hooks a subclass supplies: moving between result and builder, sizes, iteration, and adding
     * an element at a given index.
     */
    abstract fun toBuilder(set: C): B
    abstract fun C.sizeOf(): Int
    abstract fun C.iteratorOf(): Iterator<E>
    abstract fun builder(): B
    abstract fun B.builderSize(): Int
    abstract fun B.toSet(): C
    abstract fun B.addElement(index: Int, element: E)
    abstract fun B.writeEmpty(capacity: Int)

    override fun serialize(encoder: Encoder, value: C) {
        // The size is handed to the encoder before any element is written.
        val composite = encoder.beginCollection(descriptor, value.sizeOf())
        val iterator = value.iteratorOf()
        var index = 0
        while (iterator.hasNext()) {
            composite.encodeSerializableElement(descriptor, index++, eSerializer, iterator.next())
        }
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): C = merge(decoder, null)

    /** Reads the elements into [previous] (or a new builder) after the ones it already holds. */
    fun merge(decoder: Decoder, previous: C?): C {
        val builder = if (previous != null) toBuilder(previous) else builder()
        // Reading continues after the existing elements: if previous holds 3, new elements go to
        // indices 3, 4 and so on.
        val startIndex = builder.builderSize()
        val composite = decoder.beginStructure(descriptor)
        if (composite.decodeSequentially()) {
            val size = composite.decodeCollectionSize(descriptor)
            // The builder learns the element count before any element is read.
            builder.writeEmpty(size)
            for (i in 0 until size) readElement(composite, startIndex + i, builder)
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                // Without a known size, elements are read until the decoder reports DECODE_DONE.
                if (index == CompositeDecoder.DECODE_DONE) break
                readElement(composite, startIndex + index, builder)
            }
        }
        composite.endStructure(descriptor)
        return builder.toSet()
    }

    private fun readElement(decoder: CompositeDecoder, index: Int, builder: B) {
        // The same shifted index goes to the decoder and to the builder.
        builder.addElement(index, decoder.decodeSerializableElement(descriptor, index, eSerializer))
    }
}

/**
 * Writes a map-like collection [C] as alternating keys and values and reads it back through a
 * mutable map [B]: the public-API form of kotlinx.serialization's internal map serializers.
 */
abstract class AbstractMapSerializer<K, V, C, B : MutableMap<K, V>>(
    private val keySerializer: KSerializer<K>,
    private val valueSerializer: KSerializer<V>
) : KSerializer<C> {
    abstract fun C.collectionSize(): Int
    abstract fun C.toBuilder(): B
    abstract fun C.collectionIterator(): Iterator<Map.Entry<K, V>>
    abstract fun builder(): B
    abstract fun B.builderSize(): Int
    abstract fun B.checkCapacity(size: Int)
    abstract fun B.toResult(): C

    override fun serialize(encoder: Encoder, value: C) {
        val composite = encoder.beginCollection(descriptor, value.collectionSize())
        var index = 0
        value.collectionIterator().forEach { (key, v) ->
            composite.encodeSerializableElement(descriptor, index++, keySerializer, key)
            composite.encodeSerializableElement(descriptor, index++, valueSerializer, v)
        }
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): C = merge(decoder, null)

    /** Reads the entries into [previous] (or a new builder); a key read again takes the new value. */
    fun merge(decoder: Decoder, previous: C?): C {
        val builder = previous?.toBuilder() ?: builder()
        // Each entry takes two indices, key then value, so a previous map of 2 entries starts at
        // index 4.
        val startIndex = builder.builderSize() * 2
        val composite = decoder.beginStructure(descriptor)
        if (composite.decodeSequentially()) {
            val size = composite.decodeCollectionSize(descriptor)
            builder.checkCapacity(size)
            // With size 3 the keys are read at offsets 0, 2 and 4, and each value at the index
            // after its key.
            for (i in 0 until size * 2 step 2) readEntry(composite, startIndex + i, builder, checkIndex = false)
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                readEntry(composite, startIndex + index, builder, checkIndex = true)
            }
        }
        composite.endStructure(descriptor)
        return builder.toResult()
    }

    private fun readEntry(decoder: CompositeDecoder, index: Int, builder: B, checkIndex: Boolean) {
        val key = decoder.decodeSerializableElement(descriptor, index, keySerializer)
        val valueIndex = if (checkIndex) {
            decoder.decodeElementIndex(descriptor).also {
                // In indexed decoding the value must come right after its key; any other index
                // throws IllegalArgumentException.
                require(it == index + 1) { "Value must follow key in a map, index for key: $index, returned index for value: $it" }
            }
        } else {
            index + 1
        }
        // Assigning through the map's set operator lets a repeated key overwrite the earlier
        // value.
        builder[key] = decoder.decodeSerializableElement(descriptor, valueIndex, valueSerializer)
    }
}
