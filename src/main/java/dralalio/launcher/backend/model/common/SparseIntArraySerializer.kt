/*
 * Converts an Android SparseIntArray to and from the serial form of a String-to-Int map, with each
 * int key written as decimal text. Serializing writes keys and values as alternating elements.
 * Deserializing reads pairs until the decoder reports the end.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

object SparseIntArraySerializer : KSerializer<SparseIntArray> {

    private val keySerializer = String.serializer()

    private val valueSerializer = Int.serializer()

    /**
     * A map descriptor makes JSON write an object, and JSON object keys must be strings.
     */
    override val descriptor: SerialDescriptor = MapSerializer(keySerializer, valueSerializer).descriptor

    override fun serialize(encoder: Encoder, value: SparseIntArray) {
        val composite = encoder.beginCollection(descriptor, value.size())
        // Indices are flat: pair i puts its key at 2i and its value at 2i+1, so key 7 with value 3
        // at position 0 fills indices 0 and 1.
        var index = 0
        for (i in 0 until value.size()) {
            composite.encodeSerializableElement(descriptor, index++, keySerializer, value.keyAt(i).toString())
            composite.encodeSerializableElement(descriptor, index++, valueSerializer, value.valueAt(i))
        }
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SparseIntArray {
        val sparseIntArray = SparseIntArray()
        val composite = decoder.beginStructure(descriptor)
        while (true) {
            val index = composite.decodeElementIndex(descriptor)
            if (index != CompositeDecoder.DECODE_DONE) {
                // toInt throws NumberFormatException if a key is not decimal int text.
                val key = composite.decodeSerializableElement(descriptor, index, keySerializer).toInt()
                // The value's index comes from a second decodeElementIndex call, so each key must
                // be directly followed by its value; for a duplicate key, put keeps the last
                // value.
                sparseIntArray.put(key, composite.decodeSerializableElement(descriptor, composite.decodeElementIndex(descriptor), valueSerializer))
            } else {
                composite.endStructure(descriptor)
                return sparseIntArray
            }
        }
    }

}
