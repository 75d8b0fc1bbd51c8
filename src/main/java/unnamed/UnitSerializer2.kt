package unnamed

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor

/**
 * Unit has no fields; both directions make the same single call on the decoder or encoder.
 */
object UnitSerializer2 : KSerializer<Unit> {

    override val descriptor: SerialDescriptor = PrimitiveDescriptors.UNIT

    override fun deserialize(decoder: Decoder) {
        decoder.tQmVJaYao1BlO4aKc2BiuHeG()
    }

    override fun serialize(encoder: Encoder, value: Unit) {
        encoder.tQmVJaYao1BlO4aKc2BiuHeG()
    }
}
