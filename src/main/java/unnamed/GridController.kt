package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.weather.WeatherProvider

/**
 * The home grid's parts that system broadcasts reach: the weather shown on it.
 */
class GridController(private val component: LauncherComponent) : ReceiverCallback {

    /**
     * Asked again on each read; may be null.
     */
    val weatherProvider: WeatherProvider? get() = component.weather.locationProvider()
}
