package unnamed

import android.content.Context
import java.io.File

/**
 * The weather cache file (cacheDir/weather) that WeatherProvider writes the raw forecast JSON to.
 */
class WeatherCache(private val context: Context) {
    /**
     * @return the cached forecast JSON, or an empty string if nothing is cached.
     */
    fun readCachedWeather(): String {
        val file = File(context.cacheDir, "weather")
        if (!file.exists()) return ""
        // A read error gives the same empty string as a missing file, so callers cannot tell them
        // apart.
        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
