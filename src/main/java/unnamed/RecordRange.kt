package unnamed

/**
 * A stored range of record indexes, as RecordSink queries and removes them.
 */
class RecordRange(val startIndex: Int, val endIndex: Int)
