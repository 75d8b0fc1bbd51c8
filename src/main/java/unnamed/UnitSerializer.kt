package unnamed

/**
 * Serial name "kotlin.Unit" identifies this descriptor when serialized data is matched by name.
 */
object UnitSerializer : PrimitiveDescriptor(
  "kotlin.Unit",
  kotlinx.serialization.bF3dj5CYLGXRUI7ge1Nzwc2SEEkk.RANwKaJzpH5ryVWcyKhpbA7fHTh
)
