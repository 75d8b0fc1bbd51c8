package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Represents a response to [GetPostByIdRequest].
 */
@Serializable
@SerialName("get_post")
data class GetPostByIdResponse(
    override val status: Int,
    val data: Post?
) : WebSocketResponse()
