package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Suppress("UNUSED")
/**
 * Base class for WebSocket JSON responses
 */
@Serializable
sealed class WebSocketResponse {

    /**
     * Status code carried by every WebSocket response subtype.
     */
    abstract val status: Int

}
