package unnamed

/** One 8192-byte block of buffered data, linked in a list and recycled through [BufferPool]. */
class Segment {
    /**
     * pos and limit index into this array; the unread bytes are those from pos up to limit.
     */
    @JvmField val data = ByteArray(8192)
    /** The next byte to read. */
    @JvmField var pos = 0
    /** The first byte free for writing. */
    @JvmField var limit = 0
    /** Data also held by another segment, so it may not be recycled. */
    @JvmField var shared = false
    @JvmField var next: Segment? = null
    @JvmField var prev: Segment? = null
}
