package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/*
 * Represents a post of the stream as the backend sends it; type is "regular", "vote" or "giveaway".
 */
@Serializable
data class Post(
    val id: Int,
    val body: String,
    val type: String,
    val hasVoted: Boolean,
    val time: Long,
    val link: String? = null,
    val image: String? = null,
    val voteOptions: List<VoteOption>? = null
)
