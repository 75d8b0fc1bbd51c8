/*
 * Holds one hour's forecast values for serialization; the timestamp defaults to time multiplied by
 * 1000, so a time of 60 gives 60000.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable

@Serializable
class HourlyWeatherDataPoint(
    val time: Long,
    val icon: String? = null,
    var temperature: Float,
    val precipProbability: Float,
    val timestamp: Long = time * 1000, // milliseconds, from Unix time in seconds
) {
    /**
     * Builds the point from four values, passing time * 1000 explicitly as the timestamp.
     */
    constructor(time: Long, icon: String?, temperature: Float, precipProbability: Float) : this(
        time,
        icon,
        temperature,
        precipProbability,
        time * 1000
    )
}
