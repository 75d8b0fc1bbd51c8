// Stand-in for the forecast web service, an outside server that cannot be had here. It answers
// GET <url>/<lat>,<lon> on 127.0.0.1 with forecast JSON in the form WeatherData parses (currently,
// hourly.data, daily.data; SI units, times in Unix seconds), computed from the request's
// coordinates and time. The app is pointed at it by setting WeatherApi.baseUrl to [url].
package dralalio.launcher.weather

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class WeatherServiceStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The path and query of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/forecast"

    init {
        server.createContext("/forecast") { exchange ->
            requests.add(exchange.requestURI.toString())
            val coordinates = exchange.requestURI.path.substringAfterLast('/').split(',')
            val latitude = coordinates.getOrNull(0)?.toFloatOrNull()
            val longitude = coordinates.getOrNull(1)?.toFloatOrNull()
            val body = if (latitude == null || longitude == null) "bad coordinates" else
                forecast(latitude, longitude, System.currentTimeMillis() / 1000)
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (latitude == null || longitude == null) 400 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** The temperature (°C) the stand-in reports at these coordinates, at every hour. */
        fun temperature(latitude: Float, longitude: Float): Float = 30f - abs(latitude) / 2f + longitude / 10f

        /** The forecast JSON for the coordinates: now, the next 24 hours and the next 3 days. */
        fun forecast(latitude: Float, longitude: Float, nowSeconds: Long): String {
            val temperature = temperature(latitude, longitude)
            val rain = (abs(longitude) % 10f) / 10f
            fun point(time: Long) =
                """{"time":$time,"icon":"${icon(time, longitude)}","temperature":$temperature,"precipProbability":$rain}"""
            val hour = nowSeconds - nowSeconds % 3600
            val hourly = (1..24).joinToString(",") { point(hour + it * 3600L) }
            val daily = (0..2).joinToString(",") {
                val day = hour + it * 86400L
                """{"time":$day,"summary":"Forecast","icon":"${icon(day, longitude)}","precipProbability":$rain,""" +
                    """"temperatureHigh":${temperature + 4f},"temperatureLow":${temperature - 4f}}"""
            }
            return """{"latitude":$latitude,"longitude":$longitude,"currently":${point(nowSeconds)},""" +
                """"hourly":{"summary":"Forecast","icon":"cloudy","data":[$hourly]},""" +
                """"daily":{"summary":"Forecast","icon":"cloudy","data":[$daily]}}"""
        }

        /** Clear by day, clear night between 20:00 and 6:00 local solar time. */
        private fun icon(time: Long, longitude: Float): String {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = (time + (longitude / 15f * 3600f).toLong()) * 1000
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            return if (hour in 6 until 20) "clear-day" else "clear-night"
        }
    }
}
