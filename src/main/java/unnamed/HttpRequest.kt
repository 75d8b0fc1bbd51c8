/*
 * Holds a finished HTTP request whose parts are collected by Builder. The url must be set before
 * build, and the method stays GET unless post supplies a body.
 */
package unnamed

/**
 * An HTTP request: URL, headers, method and optional body, built with [Builder].
 */
class HttpRequest private constructor(
    val url: String,
    val headers: Map<String, String>,
    val method: String,
    val body: HttpRequestBody?
) {
    class Builder {
        private var url: String? = null
        private val headers = LinkedHashMap<String, String>()
        private var method = "GET"
        private var body: HttpRequestBody? = null

        fun url(url: String): Builder = apply { this.url = url }

        /**
         * Setting a header name again replaces its value but keeps the header at its first
         * position in the LinkedHashMap.
         */
        fun header(name: String, value: String): Builder = apply { headers[name] = value }

        fun post(body: HttpRequestBody): Builder = apply {
            method = "POST"
            this.body = body
        }

        /**
         * Copying the headers means later builder calls leave built requests unchanged. A missing
         * url makes checkNotNull throw IllegalStateException.
         */
        fun build(): HttpRequest =
            HttpRequest(checkNotNull(url) { "url == null" }, LinkedHashMap(headers), method, body)
    }
}
