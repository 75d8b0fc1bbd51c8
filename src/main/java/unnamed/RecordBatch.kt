package unnamed

/**
 * A batch of items to be written for one window of records.
 */
class RecordBatch {
    /** One item of a batch with the value it is written under. */
    class SqlRecord(val item: ItemInfo, val value: Int)
}
