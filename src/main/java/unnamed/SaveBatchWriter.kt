package unnamed

import dralalio.launcher.savesystem.sql.SqlRecord

abstract class SaveBatchWriter {
    /**
     * Replaces the records for a window.
     *
     * Existing values are cleared first, then the supplied value is inserted when present.
     */
    open fun enqueue(rangeMin: Int, rangeMax: Int, item: TileItem?) {
        // The window is cleared even when no value follows, so a null item empties the range.
        clearRange(rangeMin, rangeMax)
        if (item == null) return

        // Validation runs after the clear, so a rejected item still leaves the window emptied.
        item.requireValidId()
        insert(PendingRecord(rangeMin, rangeMax, item.record, 0))
    }

    /**
     * Replaces the records for a window.
     *
     * Existing values are cleared first, then the supplied values are inserted together with
     * their index in the list.
     */
    open fun enqueueAll(rangeMin: Int, rangeMax: Int, items: List<TileItem>) {
        // An empty list leaves the window cleared with nothing inserted.
        clearRange(rangeMin, rangeMax)
        if (items.isEmpty()) return

        insertAll(
            items.mapIndexed { keyIndex, item ->
                item.requireValidId()
                // The list index is stored as the record's position, so order within the window is
                // kept.
                PendingRecord(rangeMin, rangeMax, item.record, keyIndex)
            }
        )
    }

    abstract fun clearRange(start: Int, end: Int)

    abstract fun insert(value: PendingRecord)

    abstract fun insertAll(value: List<PendingRecord>)

    abstract fun flush()

    abstract fun deleteIds(ids: List<Int>, start: Int)

    abstract fun fetchRecords(start: Int, end: Int): List<SqlRecord>

    abstract fun queryRange(start: Int): Array<PendingRecord>
}
