/*
 * Declares the storage contract for records, icons, ids, counts and tile submissions, with
 * overloads keyed by tag, key, time or id. Implementations supply every member except saveItems.
 * saveItems is written in terms of the abstract clearItems(tag, range) overload, so its effect
 * depends on how the implementation defines that method.
 */
package unnamed

import unnamed.RecordBatch.SqlRecord

abstract class ItemDao {
    abstract fun getSlotCounts(
        tag: String,
        key: Long
    ): IntArray

    abstract val icons: Array<IconEntry>
    abstract fun getRecord(id: Int): StorageRecord?

    abstract fun getRecord(
        tag: String, key: String, time: Long
    ): StorageRecord?

    abstract val allItems: Array<StorageRecord>
    abstract fun getRecords(id: Long): List<StorageRecord>
    abstract fun getIds(
        tag: Long, key: Int
    ): List<Int>?

    abstract fun clearItems()
    abstract fun clearItems(
        tag: Int, range: Int
    )

    abstract fun getRecords(
        tag: String, key: Long
    ): List<StorageRecord>?

    abstract fun clearItems(record: StorageRecord)
    abstract fun submitTiles(items: List<Int>)
    abstract fun submitTiles(items: IntArray)
    abstract fun submitTiles(vararg records: StorageRecord)

    abstract fun getFlags(): Array<ItemInfo>?

    abstract val count: Int?
    abstract fun getCount(tag: String, key: Long): Int?
    abstract fun getCount(
        tag: String,
        key: String,
        time: Long
    ): Int?

    abstract fun saveItem(record: StorageRecord?)
    fun saveItems(records: Array<SqlRecord?>) {
        // Null entries are skipped without any check.
        for (record in records) {
            if (record != null) {
                val sqlRecord = record.item.record
                // A nonzero id throws IllegalStateException and stops the loop, and any entries
                // handled before it stay cleared.
                check(sqlRecord.id == 0)
                // The record's type and the entry's value are used as the tag and range arguments.
                clearItems(sqlRecord.type, record.value)
            }
        }
    }

    abstract fun updateTiles(list: List<StorageRecord>)

    abstract fun insertTiles(list: List<StorageRecord>)
}
