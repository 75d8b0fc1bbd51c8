package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * WebSocket response with vote status
 */
@Serializable
@SerialName("vote")
data class VoteResponse(
    override val status: Int
) : WebSocketResponse()
