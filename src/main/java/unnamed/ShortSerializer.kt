/*
 * Serializer for Short that passes each value straight to the short primitive of the encoder or
 * decoder.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ShortSerializer : KSerializer<Short> {
  /**
   * The primitive SHORT kind with the name kotlin.Short lets formats encode the value as a plain
   * short and not as a structure.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("kotlin.Short", PrimitiveKind.SHORT)
  override fun deserialize(
    decoder: Decoder
  ): Short = decoder.decodeShort()

  override fun serialize(encoder: Encoder, value: Short) = encoder.encodeShort(value)
}
