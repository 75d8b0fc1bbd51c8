package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.parseAsync
import dralalio.launcher.backend.model.common.stringifyAsync
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * Sends one stream request message (get_post, get_votes, ...) to the stream backend over its
 * WebSocket and reads its response message. One connection is kept and carries one request at a
 * time; it is dropped when it fails or a response does not come.
 */
object StreamBackend {
    const val DEFAULT_BASE_URL = "wss://app-backend.example/api/stream"

    /** The backend's WebSocket address. */
    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    /**
     * The same 15 s limit applies to connecting and to waiting for each reply.
     */
    private const val TIMEOUT_MS = 15000L

    private val client = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Held from send to reply, so each reply is read by the request that sent it.
     */
    private val lock = Mutex()
    private var connection: Connection? = null

    /**
     * Listener of one socket. Once closed is true it is never reused.
     */
    private class Connection(val url: String) : WebSocketListener() {
        /**
         * An unlimited channel never refuses a message from OkHttp's reader thread. After end,
         * messages are dropped.
         */
        val incoming = Channel<String>(Channel.UNLIMITED)
        @Volatile
        var closed = false
        lateinit var socket: WebSocket

        override fun onMessage(webSocket: WebSocket, text: String) {
            incoming.trySend(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with the normal close code 1000.
            webSocket.close(1000, null)
            end()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

        /**
         * May run more than once, from onClosing and then onClosed; closing the channel again has
         * no effect.
         */
        fun end() {
            closed = true
            incoming.close()
        }
    }

    /**
     * @return the response, or null if the backend could not be reached or answered with an error.
     */
    suspend fun request(json: Json, request: WebSocketRequest): WebSocketResponse? {
        val body = json.stringifyAsync(WebSocketRequest.serializer(), request)
        val answer = lock.withLock {
            // The kept connection is reused only while open and for the current baseUrl. An
            // address that cannot be used makes the request return null.
            val current = connection?.takeIf { !it.closed && it.url == baseUrl } ?: open() ?: return null
            var reply: String? = null
            try {
                // send answers false once the socket is closing or closed, so the connection is
                // dropped below.
                if (current.socket.send(body)) {
                    // receiveCatching gives null when end closed the channel, meaning the
                    // connection failed while waiting.
                    reply = withTimeoutOrNull(TIMEOUT_MS) { current.incoming.receiveCatching().getOrNull() }
                }
            } finally {
                // A connection that gave no answer could still deliver it late, to the next request.
                if (reply == null) {
                    current.socket.cancel()
                    current.end()
                    connection = null
                }
            }
            reply
        } ?: return null
        // An unreadable reply returns null, like an unreachable backend.
        return try {
            json.parseAsync(WebSocketResponse.serializer(), answer)
        } catch (e: Exception) {
            null
        }
    }

    private fun open(): Connection? {
        val url = baseUrl
        val request = try {
            // Request.Builder.url throws IllegalArgumentException for text that is not an http,
            // https, ws or wss address.
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            return null
        }
        return Connection(url).also {
            // newWebSocket returns at once and connects in the background; messages sent before it
            // opens wait in its queue.
            it.socket = client.newWebSocket(request, it)
            connection = it
        }
    }
}
