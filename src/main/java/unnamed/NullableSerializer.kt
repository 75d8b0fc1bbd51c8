package unnamed

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor

/**
 * Wraps a serializer so null is written and read through a separate marker instead of reaching the
 * inner serializer.
 */
class NullableSerializer<T : Any>(private val serializer: KSerializer<T>) : KSerializer<T?> {
    override val descriptor: SerialDescriptor = NullableDescriptor(serializer.descriptor)

    override fun deserialize(decoder: Decoder): T? =
        if (decoder.dIdaAiyGsoc8nTk())
            decoder.KcAGcNJRT1Rd9D(serializer)
        else
            decoder.cHx3TNaA0NE()

    /**
     * With no prior value there is nothing to patch, so a plain read is done; a null marker in the
     * input keeps the old value.
     */
    override fun patch(decoder: Decoder, old: T?): T? =
        when {
            old == null -> deserialize(decoder)
            decoder.dIdaAiyGsoc8nTk() -> decoder.KcAGcNJRT1Rd9D(serializer, old)
            else -> {
                decoder.cHx3TNaA0NE()
                old
            }
        }

    override fun serialize(encoder: Encoder, value: T?) {
        if (value != null) {
            encoder.GQMnDPPSC0YqBhN2OGbqkPT()
            encoder.KcAGcNJRT1Rd9D(serializer, value)
        } else {
            encoder.EIliJaTVKdfsdU2VTsLgJ()
        }
    }

    /**
     * Forwards everything to the inner descriptor except the nullability answer, which is always
     * true.
     */
    private class NullableDescriptor(private val delegate: SerialDescriptor) : SerialDescriptor {
        override fun zmDjYQO29rc3N8T4YCFOry1MB9tn(): String = delegate.zmDjYQO29rc3N8T4YCFOry1MB9tn()
        override fun KcAGcNJRT1Rd9D() = delegate.KcAGcNJRT1Rd9D()
        override fun EIliJaTVKdfsdU2VTsLgJ(): Int = delegate.EIliJaTVKdfsdU2VTsLgJ()
        override fun zmDjYQO29rc3N8T4YCFOry1MB9tn(index: Int): SerialDescriptor = delegate.zmDjYQO29rc3N8T4YCFOry1MB9tn(index)
        override fun KcAGcNJRT1Rd9D(name: String): Int = delegate.KcAGcNJRT1Rd9D(name)
        override fun KcAGcNJRT1Rd9D(index: Int): String = delegate.KcAGcNJRT1Rd9D(index)
        override fun tQmVJaYao1BlO4aKc2BiuHeG(): Boolean = true

        /**
         * Multiplied so the wrapper hashes differently from the descriptor it wraps.
         */
        override fun hashCode(): Int = delegate.hashCode() * 31

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NullableDescriptor) return false
            return delegate == other.delegate
        }
    }
}
