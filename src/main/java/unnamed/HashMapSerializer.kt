/*
 * Plugs HashMap into AbstractMapSerializer's builder hooks with a key/value map descriptor. On
 * write, size and entries come from the map itself; on read, a fresh HashMap is filled and handed
 * back as the Map result.
 */
package unnamed

import java.util.HashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.mapSerialDescriptor

class HashMapSerializer<K, V>(
  keySerializer: KSerializer<K>,
  valueSerializer: KSerializer<V>
) : AbstractMapSerializer<K, V, Map<K, V>, HashMap<K, V>>(keySerializer, valueSerializer) {
  override val descriptor: SerialDescriptor = mapSerialDescriptor(
    keySerializer.descriptor,
    valueSerializer.descriptor
  )

  override fun Map<K, V>.collectionSize(): Int = size

  // Reuses the map itself as the builder when it already is a HashMap.
  override fun Map<K, V>.toBuilder(): HashMap<K, V> = this as? HashMap<K, V> ?: HashMap(this)

  override fun Map<K, V>.collectionIterator(): Iterator<Map.Entry<K, V>> = entries.iterator()

  override fun builder(): HashMap<K, V> = HashMap()

  override fun HashMap<K, V>.builderSize(): Int = size

  /**
   * Nothing is pre-sized because HashMap grows by itself, so the capacity hint is ignored.
   */
  override fun HashMap<K, V>.checkCapacity(size: Int) {}

  /**
   * The builder is returned without copying, so the result is the very HashMap that was filled.
   */
  override fun HashMap<K, V>.toResult(): Map<K, V> = this
}
