/*
 * Serializes Unit as an empty structure under the UnitSerializer descriptor, writing and reading
 * no elements.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object UnitSerializer2 : KSerializer<Unit> {

    override val descriptor: SerialDescriptor = UnitSerializer

    override fun deserialize(decoder: Decoder) {
        // A structure is still opened and closed, so the format sees its begin and end with
        // nothing between.
        decoder.decodeStructure(descriptor) {}
    }

    override fun serialize(encoder: Encoder, value: Unit) {
        encoder.encodeStructure(descriptor) {}
    }
}
