/*
 * Wraps a non-null serializer so values may be null. Each value is written either as a not-null
 * mark followed by the inner encoding, or as a null marker, and is read back the same way. The
 * descriptor keeps the inner shape but reports itself nullable. patch decodes on top of an
 * existing value.
 */
package unnamed

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class NullableSerializer<T : Any>(private val serializer: KSerializer<T>) : KSerializer<T?> {
    override val descriptor: SerialDescriptor = NullableDescriptor(serializer.descriptor)

    override fun deserialize(decoder: Decoder): T? =
        if (decoder.decodeNotNullMark())
            decoder.decodeSerializableValue(serializer)
        else
            decoder.decodeNull()

    /**
     * When old is non-null, a decoded null leaves old unchanged, so null cannot clear an existing
     * value. When old is null, this behaves as deserialize.
     */
    fun patch(decoder: Decoder, old: T?): T? =
        when {
            old == null -> deserialize(decoder)
            decoder.decodeNotNullMark() -> decoder.decodeSerializableValue(serializer)
            else -> {
                // The null is still read, as in deserialize, before old is returned.
                decoder.decodeNull()
                old
            }
        }

    override fun serialize(encoder: Encoder, value: T?) {
        if (value != null) {
            encoder.encodeNotNullMark()
            encoder.encodeSerializableValue(serializer, value)
        } else {
            encoder.encodeNull()
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    private class NullableDescriptor(private val delegate: SerialDescriptor) : SerialDescriptor by delegate {
        /**
         * Shape queries forward to the wrapped descriptor; isNullable below is forced to true.
         */
        override val serialName: String get() = delegate.serialName
        override val kind get() = delegate.kind
        override val elementsCount: Int get() = delegate.elementsCount
        override fun getElementDescriptor(index: Int): SerialDescriptor = delegate.getElementDescriptor(index)
        override fun getElementIndex(name: String): Int = delegate.getElementIndex(name)
        override fun getElementName(index: Int): String = delegate.getElementName(index)
        override val isNullable: Boolean get() = true

        /**
         * Multiplying by 31 keeps the hash apart from the wrapped descriptor's own, while equals
         * still compares only the wrapped descriptors.
         */
        override fun hashCode(): Int = delegate.hashCode() * 31

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NullableDescriptor) return false
            return delegate == other.delegate
        }
    }
}
