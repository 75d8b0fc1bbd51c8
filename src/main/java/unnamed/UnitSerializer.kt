/*
 * Descriptor for Unit that delegates to a built descriptor named kotlin.Unit with OBJECT kind.
 */
package unnamed

/**
 * buildSerialDescriptor is internal serialization API and needs this opt-in.
 */
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
object UnitSerializer : kotlinx.serialization.descriptors.SerialDescriptor by kotlinx.serialization.descriptors.buildSerialDescriptor(
  "kotlin.Unit",
  kotlinx.serialization.descriptors.StructureKind.OBJECT
)
