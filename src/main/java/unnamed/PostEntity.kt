package unnamed

/**
 * A stream post as stored in the `posts` table. Bit 0 of flags: the user has voted; bit 1: the
 * post was shown (marked done).
 */
data class PostEntity(
    val id: Int,
    val body: String,
    val type: String,
    val time: Long,
    val link: String?,
    val image: String?,
    val flags: Int
)
