package dralalio.launcher.weather

import dralalio.launcher.core.LauncherComponent
import unnamed.WeatherCache

/** Holds the one [WeatherProvider], which exists while weather is enabled. */
class WeatherSource(private val launcher: LauncherComponent) {

    private var provider: WeatherProvider? = null

    /** The provider if one was made, without making it. */
    val weatherProvider: WeatherProvider? get() = provider

    fun locationProvider(): WeatherProvider? {
        if (!launcher.preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", true)) {
            // Disabling destroys the provider. The next call while weather is enabled creates a
            // new one.
            provider?.onDestroyed()
            provider = null
            return null
        }
        // Created on the first call while weather is enabled, then reused.
        return provider ?: WeatherProvider(WeatherCache(launcher.appContext), launcher).also { provider = it }
    }
}
