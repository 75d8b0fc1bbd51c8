package unnamed

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor

/**
 * Maps Short values straight to the encoder's and decoder's native short calls.
 */
object ShortSerializer : KSerializer<Short> {
  override val descriptor: SerialDescriptor = ShortDescriptor
  override fun deserialize(
    decoder: Decoder
  ): Short = decoder.decodeShort()

  /**
   * Ignores no state of its own and passes patching to the interface default.
   */
  override fun patch(decoder: Decoder, old: Short): Short = super.patch(decoder, old)

  /**
   * Writes the value unchanged as a primitive short.
   */
  override fun serialize(encoder: Encoder, value: Short) = encoder.encodeShort(value)
}
