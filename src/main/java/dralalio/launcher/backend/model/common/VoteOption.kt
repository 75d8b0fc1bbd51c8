package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/*
 * Represents one option of a vote post; content is kept as JSON.
 */
@Serializable
data class VoteOption(val id: Int, val content: JsonElement)
