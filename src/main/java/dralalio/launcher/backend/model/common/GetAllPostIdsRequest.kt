package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Represents a request for the ids of all posts.
 */
@Serializable
@SerialName("get_all_post_ids")
class GetAllPostIdsRequest : WebSocketRequest()
