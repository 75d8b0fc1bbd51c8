/*
 * Holds a forecast made of a current reading plus hourly and daily series, and answers what the
 * weather is at a given millisecond time. The current point and the hourly points are merged into
 * one list, sorted by timestamp. getHourlyAt finds the two points around the requested time, and
 * interpolate blends them. setCreatedTimestamp converts every stored temperature to Fahrenheit in
 * place when isMetric is false, so each such call converts them again.
 */
package dralalio.launcher.weather

import dralalio.launcher.util.Interpolator
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.time.Duration.Companion.hours

@Serializable
class WeatherData(
    private val currently: HourlyWeatherDataPoint,
    val hourly: WeatherDataPointCollection<HourlyWeatherDataPoint> = WeatherDataPointCollection(null, null, emptyList()),
    val daily: WeatherDataPointCollection<DailyWeatherDataPoint> = WeatherDataPointCollection(null, null, emptyList()),

    @Transient
    var createdTimestamp: Long = 0,

    private val currentAndHourlyWeather: ArrayList<HourlyWeatherDataPoint> =
        ArrayList<HourlyWeatherDataPoint>(hourly.points.size + 1).apply {
            /**
             * Adding the current reading gives a time just after it a left neighbour to blend
             * from, and sorting lets the loop stop at the first later point.
             */
            add(currently)
            addAll(hourly.points)
            sortBy { it.timestamp }
        }
) {
    fun getWeatherAt(timestamp: Long): WeatherProvider.WeatherPreview? =
        getHourlyAt(timestamp)?.toFormattedForecast()

    fun setCreatedTimestamp(isMetric: Boolean, timestamp: Long) {
        if (!isMetric) {
            convertToFahrenheit()
        }

        createdTimestamp = timestamp
    }

    fun getHourlyAt(timestamp: Long): HourlyWeatherDataPoint? {
        // Times more than 12 hours after the current reading yield null, whatever the hourly
        // series covers.
        if (timestamp > currently.timestamp + 12.hours.inWholeMilliseconds) {
            return null
        }

        if (currentAndHourlyWeather.isEmpty()) {
            return null
        }

        // Up to one hour past the last point is still answered: the loop then finds no later
        // point, and the last point is returned unchanged.
        if (timestamp > currentAndHourlyWeather.last().timestamp + 1.hours.inWholeMilliseconds) {
            return null
        }

        var prevWeatherDataPoint: HourlyWeatherDataPoint? = null
        for (weatherDataPoint in currentAndHourlyWeather) {
            if (timestamp < weatherDataPoint.timestamp) {
                // prevWeatherDataPoint is still null when the time precedes the earliest point, so
                // that point is returned as is.
                return interpolate(prevWeatherDataPoint, weatherDataPoint, timestamp)
            }

            prevWeatherDataPoint = weatherDataPoint
        }

        return interpolate(null, currentAndHourlyWeather.last(), timestamp)
    }

    private fun HourlyWeatherDataPoint.toFormattedForecast(): WeatherProvider.WeatherPreview {
        return WeatherProvider.WeatherPreview(
            displayTemperature = WeatherProvider.formatTemperature(this.temperature),
            iconRes = this.icon?.let { WeatherProvider.getIcon(it) },
            isFromLegacyProvider = false
        )
    }

    private fun interpolate(
        previous: HourlyWeatherDataPoint?,
        next: HourlyWeatherDataPoint,
        now: Long
    ): HourlyWeatherDataPoint {
        if (previous == null) {
            return next
        }

        val prevTimestamp = previous.timestamp
        val nextTimestamp = next.timestamp

        // A current reading and an hourly point with the same timestamp make a zero-length span,
        // so next is used directly.
        if (prevTimestamp == nextTimestamp) {
            return next
        }

        require(prevTimestamp < nextTimestamp) { "$prevTimestamp > $nextTimestamp" }
        require(prevTimestamp <= now && nextTimestamp >= now) { "now ($now) not in between $prevTimestamp and $nextTimestamp" }

        val lerp = Interpolator.fraction(prevTimestamp, nextTimestamp, now)
        val temperature = Interpolator.lerp(previous.temperature, next.temperature, lerp)
        // The icon is not blended: it comes from whichever neighbour the fraction is nearer,
        // switching at the halfway mark.
        val icon = if (lerp < 0.5f) previous.icon else next.icon
        val precipProbability = Interpolator.lerp(
            previous.precipProbability,
            next.precipProbability,
            lerp
        )

        // Timestamps are compared with millisecond durations, while time is given now divided by
        // 1000.
        return HourlyWeatherDataPoint(
            time = now / 1000,
            icon = icon,
            temperature = temperature,
            precipProbability = precipProbability
        )
    }

    // For example, 20 becomes 20 * 1.8 + 32 = 68.
    private fun toFahrenheit(temperature: Float) = temperature * 1.8f + 32f

    private fun convertToFahrenheit() {
        // The list used by getHourlyAt holds these same objects, so the conversion shows up in
        // interpolated results too.
        currently.temperature = toFahrenheit(currently.temperature)

        for (hourlyWeather in hourly.points) {
            hourlyWeather.temperature = toFahrenheit(hourlyWeather.temperature)
        }

        for (dailyWeather in daily.points) {
            dailyWeather.temperatureLow = toFahrenheit(dailyWeather.temperatureLow)
            dailyWeather.temperatureHigh = toFahrenheit(dailyWeather.temperatureHigh)
        }
    }
}
