/*
 * Immutable holder for one entry's name, timestamp, count and three optional strings.
 */
package unnamed

class AppEntry(
  val name: String,
  val sku: String?,
  val timestamp: Long,
  val path: String?,
  val label: String?,
  val count: Int
)
