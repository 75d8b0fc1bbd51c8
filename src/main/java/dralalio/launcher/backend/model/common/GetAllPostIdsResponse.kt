package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Represents a response to [GetAllPostIdsRequest].
 */
@Serializable
@SerialName("get_all_post_ids")
data class GetAllPostIdsResponse(
    override val status: Int,
    val data: List<Int>
) : WebSocketResponse()
