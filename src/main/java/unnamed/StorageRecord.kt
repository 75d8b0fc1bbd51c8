/*
 * Mutable record of counts, timing, sizes and flags, with label, data and tag assigned after
 * construction.
 */
package unnamed

class StorageRecord(
    var identifiers: Int = 0,
    val title: String?,
    val description: String?,
    val createdAt: Long,
    var count: Int,
    var limit: Int = 0,
    val startTime: Long,
    var length: Long,
    var capacity: Long,
    var expiry: Long,
    var flags: Int = 0,
    var version: Int,
    val priority: Int = 0,
    val modifiedAt: Long
) {

    /**
     * Reading label, data or tag before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var label: String

    lateinit var data: ByteArray

    lateinit var tag: String
}
