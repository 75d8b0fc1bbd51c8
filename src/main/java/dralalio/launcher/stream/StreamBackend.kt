package dralalio.launcher.stream

import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.parseAsync
import dralalio.launcher.backend.model.common.stringifyAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one stream request message (get_post, get_votes, ...) to the stream backend and reads its
 * response message.
 */
object StreamBackend {
    const val DEFAULT_BASE_URL = "https://app-backend.example/api/stream"

    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    /**
     * @return the response, or null if the backend could not be reached or answered with an error.
     */
    suspend fun request(json: Json, request: WebSocketRequest): WebSocketResponse? {
        val body = json.stringifyAsync(WebSocketRequest.serializer(), request)
        val answer = withContext(Dispatchers.IO) {
            try {
                val connection = URL(baseUrl).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        null
                    } else {
                        connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                null
            }
        } ?: return null
        return try {
            json.parseAsync(WebSocketResponse.serializer(), answer)
        } catch (e: Exception) {
            null
        }
    }
}
