/*
 * Holds one day's forecast values for serialization, deriving a millisecond timestamp from the
 * seconds-based time when none is given.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable

@Serializable
class DailyWeatherDataPoint(
    val time: Long,
    val summary: String,
    val icon: String? = null,
    val precipProbability: Float,
    var temperatureHigh: Float,
    var temperatureLow: Float,
    val timestamp: Long = time * 1000, // milliseconds, from Unix time in seconds
)
