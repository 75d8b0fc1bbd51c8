/*
 * Wraps a numeric code and an optional purchase; code 0 reads as success, and 2, 4 or 7 as
 * retryable.
 */
package dralalio.launcher.util

import com.android.billingclient.api.Purchase

class PVException(
	val code: Int,
	val details: Purchase?,
	cause: Throwable?
) : Exception("Error code ${code}${cause?.message?.let { ": $it" } ?: "No message attached."}", cause) {
	
	
	val isSuccess = code == 0
	
	val isRetryable: Boolean = code == 2 || code == 4 || code == 7
	
}
