package dralalio.launcher.weather

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Whether the device has a network, and a wait for one before a download starts.
 */
class NetworkMonitor(context: Context) {

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivity.activeNetworkInfo?.isConnected == true

    /** Returns at once when connected, else suspends until a network with internet access is available. */
    suspend fun awaitConnection() {
        if (isConnected()) return
        suspendCancellableCoroutine<Unit> { cont ->
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Unregistered on the first available network, so resume is called at most
                    // once.
                    unregister(this)
                    // Skips resuming a coroutine that has already been cancelled.
                    if (cont.isActive) cont.resume(Unit)
                }
            }
            val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            connectivity.registerNetworkCallback(request, callback)
            // Cancelling the wait removes the callback, so it does not outlive the coroutine.
            cont.invokeOnCancellation { unregister(callback) }
        }
    }

    private fun unregister(callback: ConnectivityManager.NetworkCallback) {
        // The callback may already have been removed by the other path (available or cancelled).
        try {
            // The exception is ignored on purpose: after either path the callback is removed.
            connectivity.unregisterNetworkCallback(callback)
        } catch (e: IllegalArgumentException) {
        }
    }
}
