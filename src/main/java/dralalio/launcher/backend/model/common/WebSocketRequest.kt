package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Base class for WebSocket JSON requests
 */
@Serializable
sealed class WebSocketRequest
