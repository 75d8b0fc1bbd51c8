package dralalio.launcher.weather

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Client of the forecast web service. It answers with the forecast JSON (currently, hourly.data,
 * daily.data) in SI units for a coordinate pair.
 */
object WeatherApi {
    const val DEFAULT_BASE_URL = "https://app.example/api/forecast"

    /** Base URL of the forecast service; the coordinates are appended as a path segment. */
    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    /**
     * Blocking GET of the forecast for the coordinates.
     *
     * @return the response body, or null if the request failed or the server did not answer 200.
     */
    fun fetchForecast(latitude: Float, longitude: Float): String? {
        // The coordinates form one path segment, such as "52.5,13.4". lang is the device's
        // language code, such as "en".
        val url = URL(
            "$baseUrl/$latitude,$longitude?units=si&exclude=minutely,alerts,flags&lang=" +
                Locale.getDefault().language
        )
        return try {
            val connection = url.openConnection() as HttpURLConnection
            try {
                // 15 s each for connecting and for every read. A timeout is an IOException, so the
                // result is null.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Accept", "application/json")
                // Reading responseCode sends the request. Every status other than 200, including
                // 204 and 304, gives null.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    null
                } else {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                }
            } finally {
                // Runs on every path through this try, after the body is read or skipped.
                connection.disconnect()
            }
        } catch (e: IOException) {
            null
        }
    }
}
