package dralalio.launcher.weather

import dralalio.launcher.core.LauncherComponent

object WeatherController {
    /**
     * The "enter your location" prompt is needed while weather is enabled and no location is saved.
     */
    fun isTutorialNeeded(launcher: LauncherComponent): Boolean {
        val preferences = launcher.preferences
        // Weather counts as enabled when the preference was never set.
        if (!preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", true)) return false
        val latitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1.0f)
        val longitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1.0f)
        // -1 is what a coordinate reads as when none is saved. Either coordinate at -1 counts as
        // no location.
        return latitude == -1.0f || longitude == -1.0f
    }
}
