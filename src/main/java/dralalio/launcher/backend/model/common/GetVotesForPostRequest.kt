package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Represents a request for votes on a post.
 */
@Serializable
@SerialName("get_votes")
data class GetVotesForPostRequest(val id: Int): WebSocketRequest()
