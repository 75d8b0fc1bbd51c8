package dralalio.launcher.weather

import dralalio.launcher.util.ServerConnectionException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.launch
import unnamed.HttpRequest

class WeatherProvider {

    private class ServerErrorPredicate : (Exception) -> Boolean {
        override fun invoke(e: Exception): Boolean {
            // Only retryable server connection failures count as matches; any other exception type
            // yields false.
            return (e is ServerConnectionException) && e.isRetryable
        }
    }

    private inner class WeatherLocationCallback : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            val location = result?.lastLocation
            // A result with no last location is ignored, so no weather update is started.
            if (location != null) {
                provider.launch {
                    applyLocation(location)
                }
            }
        }
    }

    private suspend fun connectToServerWeather(coordinates: Coordinates): WeatherData? {
        return calculateNewWeather(coordinates)
    }

    private suspend fun fetchNewWeatherData(coordinates: Coordinates): WeatherData? {
        // Without a server auth token no request is made and the result is null rather than an
        // unauthenticated call.
        val auth = provider.server.authToken
            ?: return null

        val builder = HttpRequest.Builder()
        builder.url(
            "https://app.example/api/weather?lat=${coordinates.latitude}&long=${coordinates.longitude}&lang=en"
        )
        builder.header("Authorization", "Bearer $auth")
        val request = builder.build()

        // The response is closed by use even when parsing fails or throws, so the connection is
        // always released.
        return provider.server.execute(request).use { response ->
            val body = response.body()?.string().orEmpty()
            val weatherData = parseWeatherData(body, System.currentTimeMillis())

            // Only cache a response that could be parsed
            if (weatherData != null) {
                writeCache(body)
            }

            weatherData
        }
    }
}
