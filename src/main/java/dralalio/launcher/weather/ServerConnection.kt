package dralalio.launcher.weather

import unnamed.HttpRequest
import java.io.Closeable
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The launcher's backend: the token of the signed-in session and the requests sent with it.
 */
class ServerConnection {

    /** The session token; null until a login has stored one. */
    @Volatile
    var authToken: String? = null

    /** Sends [request] (its method and headers) and returns the open response; close it. */
    fun execute(request: HttpRequest): Response {
        // openConnection does not connect. The request goes out when code or body is first read.
        val connection = URL(request.url).openConnection() as HttpURLConnection
        connection.requestMethod = request.method
        request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return Response(connection)
    }

    class Response(private val connection: HttpURLConnection) : Closeable {
        fun code(): Int = connection.responseCode

        fun body(): Body? {
            // Status 400 and above reads the error stream. That stream can be null, and body then
            // returns null.
            val stream = if (code() < 400) connection.inputStream else connection.errorStream
            return stream?.let { Body(it) }
        }

        /**
         * Disconnects the connection, so read the body before closing.
         */
        override fun close() = connection.disconnect()
    }

    class Body(private val stream: InputStream) {
        /**
         * Reads the whole stream as UTF-8, then closes it.
         */
        fun string(): String = stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
