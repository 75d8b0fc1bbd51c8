/*
 * Destination for record ranges: it can be queried by time window, receives ranges, has index
 * ranges removed and is flushed.
 */
package unnamed

import dralalio.launcher.savesystem.sql.SqlRecord

interface RecordSink {

    val lastModified: Long

    fun queryRecords(windowStart: Long, windowEnd: Long): Array<RecordRange>

    fun removeRange(startIndex: Int, endIndex: Int)

    fun onRecord(range: RecordRange)

    // removes the range of every given record
    fun onRecords(records: List<SqlRecord>) {
        // Removes ranges in list order; an empty list removes nothing.
        records.forEach {
            removeRange(it.startIndex, it.endIndex)
        }
    }

    fun flush()
}
