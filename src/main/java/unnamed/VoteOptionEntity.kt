package unnamed

/**
 * One vote option of a post as stored in the `vote_options` table; content is the option's JSON.
 */
data class VoteOptionEntity(
    val id: Int,
    val content: String
)
