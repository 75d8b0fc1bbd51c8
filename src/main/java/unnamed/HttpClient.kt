package unnamed

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** The type of a request body, e.g. "application/json; charset=utf-8". */
class HttpMediaType private constructor(val value: String) {
    /**
     * Every call makes a new instance, and the string is kept as given.
     */
    companion object {
        @JvmStatic
        fun get(value: String): HttpMediaType = HttpMediaType(value)
    }
}

/** The body of a POST request. */
class HttpRequestBody private constructor(val content: ByteArray, val contentType: HttpMediaType) {
    companion object {
        @JvmStatic
        fun create(content: String, contentType: HttpMediaType): HttpRequestBody =
            HttpRequestBody(content.toByteArray(Charsets.UTF_8), contentType)
    }
}

/** A response body, read once as text. */
class HttpResponseBody(private val open: () -> InputStream?) {
    @Throws(IOException::class)
    fun string(): String = open()?.bufferedReader()?.use { it.readText() } ?: ""
}

/** The status and body of an answered request; closing it releases the connection. */
class HttpResponse(private val connection: HttpURLConnection, private val code: Int) : Closeable {

    fun code(): Int = code

    /**
     * Status 400 and up reads the error stream, lower codes the normal one.
     */
    fun body(): HttpResponseBody? =
        HttpResponseBody { if (code < 400) connection.inputStream else connection.errorStream }

    override fun close() {
        connection.disconnect()
    }
}

/**
 * Sends [HttpRequest]s over HttpURLConnection: `newCall(request).execute()` blocks until the
 * server answers, and throws IOException when it cannot be reached.
 */
class HttpClient(private val timeoutMs: Int = 15_000) {

    fun newCall(request: HttpRequest): Call = Call(request)

    inner class Call(private val request: HttpRequest) {

        @Throws(IOException::class)
        fun execute(): HttpResponse {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = request.method
            // A "Content-Type" header set here is replaced by the body's type when a body is sent.
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            try {
                request.body?.let { body ->
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", body.contentType.value)
                    // The body must be written and closed before responseCode is read, which sends
                    // the request.
                    connection.outputStream.use { it.write(body.content) }
                }
                // From here the response owns the connection and closing it disconnects.
                return HttpResponse(connection, connection.responseCode)
            } catch (e: IOException) {
                // On failure nothing else holds the connection, so it is dropped before
                // rethrowing.
                connection.disconnect()
                throw e
            }
        }
    }
}
