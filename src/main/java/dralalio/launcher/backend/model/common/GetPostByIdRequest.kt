package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Represents a request to get the contents of a post.
 */
@Serializable
@SerialName("get_post")
data class GetPostByIdRequest(val id: Int): WebSocketRequest()
