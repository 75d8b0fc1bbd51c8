package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/*
 * The licence server's answer: a token, or an error message.
 */
@Serializable
data class LoginResponse(val token: String? = null, val error: String? = null)
