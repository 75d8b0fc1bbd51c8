package dralalio.launcher.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A block of forecast points ("hourly" or "daily") with its summary and icon.
 */
@Serializable
class WeatherDataPointCollection<T>(
    val summary: String? = null,
    val icon: String? = null,
    @SerialName("data")
    val points: List<T> = emptyList(),
)
