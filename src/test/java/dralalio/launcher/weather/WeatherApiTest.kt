/*
 * Runs WeatherApi.fetchForecast against a local JDK HttpServer whose address replaces
 * WeatherApi.baseUrl. The test checks that the coordinates are appended to the path and that a
 * successful body comes back unchanged as a string. A non-200 status gives null.
 */
package dralalio.launcher.weather

import android.app.Application
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherApiTest {
    /**
     * Port 0 lets the system pick a free port, read later from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun tearDown() {
        server.stop(0)
        WeatherApi.baseUrl = WeatherApi.DEFAULT_BASE_URL
    }

    @Test
    fun forecastIsFetchedForTheCoordinatesAndFailuresGiveNull() {
        var path: String? = null
        server.createContext("/forecast") { exchange ->
            path = exchange.requestURI.path
            val body = """{"currently":{"time":1700000000,"temperature":12.5,"precipProbability":0.1}}"""
                .toByteArray()
            // The same valid body is sent either way; only the status differs, so the null for 1,2
            // comes from the 500 alone.
            exchange.sendResponseHeaders(if (path!!.contains("48.5")) 200 else 500, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        WeatherApi.baseUrl = "http://127.0.0.1:${server.address.port}/forecast"

        val json = WeatherApi.fetchForecast(48.5f, 9.25f)
        // Latitude and longitude go into the path as "/lat,lon" under the base path: 48.5 and 9.25
        // give /forecast/48.5,9.25.
        assertEquals("/forecast/48.5,9.25", path)
        assertEquals("""{"currently":{"time":1700000000,"temperature":12.5,"precipProbability":0.1}}""", json)

        assertNull(WeatherApi.fetchForecast(1f, 2f))
    }
}
