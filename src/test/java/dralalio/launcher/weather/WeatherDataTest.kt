package dralalio.launcher.weather

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The forecast at a given time, from the current reading and the hourly points. */
class WeatherDataTest {
    // Current reading at t0 (10°), hourly points at t0 + 1 h (20°) and t0 + 2 h (30°).
    private val t0 = 1_700_000_000L
    /**
     * Times are in seconds here, while getHourlyAt takes milliseconds.
     */
    private fun data() = Json.decodeFromString(WeatherData.serializer(),
        """{"currently":{"time":$t0,"icon":"rain","temperature":10,"precipProbability":0.0},
           "hourly":{"data":[{"time":${t0 + 3600},"icon":"snow","temperature":20,"precipProbability":0.5},
                             {"time":${t0 + 7200},"icon":"fog","temperature":30,"precipProbability":1.0}]}}""")

    @Test
    fun pointsAreInterpolatedAndNoneGivenPastTheirLimits() {
        val data = data()
        // 900 000 ms is 15 min, a quarter of the way from 10° to 20°: 12.5°. The icon is the
        // earlier reading's, and the time is the one asked for.
        val quarter = data.getHourlyAt(t0 * 1000 + 900_000)!!
        assertEquals(12.5f, quarter.temperature, 0.001f)
        assertEquals("rain", quarter.icon)
        assertEquals(t0 * 1000 + 900_000, quarter.timestamp)

        // 5 400 000 ms is 1.5 h, halfway between the points: 25°, precipitation 0.75, and the
        // later point's icon.
        val later = data.getHourlyAt(t0 * 1000 + 5_400_000)!!
        assertEquals(25f, later.temperature, 0.001f)
        assertEquals(0.75f, later.precipProbability, 0.001f)
        assertEquals("fog", later.icon)

        // Up to an hour past the last point it is given as it is; later there is none.
        assertEquals(30f, data.getHourlyAt((t0 + 7200 + 3000) * 1000)!!.temperature)
        assertNull(data.getHourlyAt((t0 + 7200 + 3700) * 1000))
        // Never more than 12 hours past the current reading.
        assertNull(data.getHourlyAt((t0 + 12 * 3600 + 1) * 1000))
    }

    @Test
    fun aNonMetricReadingIsInFahrenheit() {
        val data = data()
        // Non-metric: at 30 min it is 15 °C, and 15 × 9/5 + 32 = 59 °F.
        data.setCreatedTimestamp(false, 5L)
        assertEquals(5L, data.createdTimestamp)
        assertEquals(59f, data.getHourlyAt(t0 * 1000 + 1_800_000)!!.temperature, 0.001f)
    }
}
