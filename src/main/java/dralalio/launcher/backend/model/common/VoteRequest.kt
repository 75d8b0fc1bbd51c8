package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Represents a vote for one option of a post.
 */
@Serializable
@SerialName("vote")
data class VoteRequest(val id: Int, val optionId: Int) : WebSocketRequest()
