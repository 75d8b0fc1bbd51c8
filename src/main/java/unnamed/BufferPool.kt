package unnamed

object BufferPool {
    /** The largest size allowed in the pool. */
    const val MAX_SIZE = 64 * 1024L // 64 KiB.

    @JvmField
    var head: Segment? = null
    @JvmField
    var poolSize: Long = 0L

    /** Returns the next segment in this list, or a newly allocated segment if this list is empty. */
    @JvmStatic
    fun obtain(): Segment {
        // The pool holds at most MAX_SIZE / 8192 = 8 segments. A new segment is allocated outside
        // the lock.
        synchronized(this) {
            val result = head
            if (result != null) {
                head = result.next
                result.next = null
                poolSize -= 8192L // One segment's size in bytes.
                return result
            }
        }
        return Segment()
    }

    @JvmStatic
    fun Segment.recycle() {
        // Only segments unlinked from every list may be recycled.
        require(next == null && prev == null)
        if (shared) return // This segment cannot be recycled.
        synchronized(BufferPool) {
            if (poolSize + 8192 > MAX_SIZE) return // Pool is full.
            poolSize += 8192L
            next = head
            // Resetting pos and limit makes a reused segment start empty.
            pos = 0
            limit = 0
            head = this
        }
    }
}
