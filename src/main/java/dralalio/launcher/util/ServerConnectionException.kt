/*
 * Exception whose retry flag is fixed at construction; without explicit details, the message
 * quotes the cause's message.
 */
package dralalio.launcher.util

open class ServerConnectionException(
		private val retryable: Boolean,
		cause: Throwable? = null,
		details: String? = "Server connection exception: ${cause?.message ?: "no cause message"}"
	) : Exception(details, cause) {

	val isRetryable
		get() = retryable
	
}
