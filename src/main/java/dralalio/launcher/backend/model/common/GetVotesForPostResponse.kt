/*
 * Response carrying a post id and its vote data, tagged "get_votes" as a WebSocketResponse
 * subtype.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_votes")
data class GetVotesForPostResponse(
    override val status: Int,
    val id: Int,
    @Serializable(with = SparseIntArraySerializer::class)
    val voteData: SparseIntArray,
) : WebSocketResponse()
