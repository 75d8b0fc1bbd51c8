/*
 * Keeps a weather forecast for a location saved in shared preferences and turns it into a preview
 * for the home screen. At construction a coroutine loads the JSON cache file, registers for idle
 * timeouts and preference changes, and calls maybeRefresh. On later timeouts, maybeRefresh
 * recomputes the preview every 15 minutes and starts a fetch once nextLocationCheckTime has
 * passed. A fetch waits for the network, may switch to the device location after 100 km of travel,
 * then writes the cache and applies the result. Dialogs and location callbacks write the location
 * preferences, and the preference listener then clears the cache and fetches again.
 */
package dralalio.launcher.weather

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IntentHelper
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ThemedDrawable
import dralalio.launcher.util.UpdateGate
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import unnamed.CrashReporter
import unnamed.HomeKeyController
import unnamed.HttpRequest
import unnamed.WeatherCache
import java.io.File
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Registers itself as a session listener and a preference listener in init, and removes both in
 * onDestroyed.
 */
class WeatherProvider(private val cache: WeatherCache, val launcher: LauncherComponent) : HomeKeyController.SessionListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private val context = launcher.context

    /**
     * Coordinates of the latest fetch or of the location restored with the cache;
     * onSharedPreferenceChanged compares the saved location with this to ignore writes that leave
     * the location unchanged.
     */
    private var location: Coordinates? = null
    private var currentWeatherData: WeatherData? = null
    private var currentPreview: WeatherPreview? = null
    /**
     * Wall-clock millis after which maybeRefresh recomputes the preview; it starts at 0, so the
     * first check always recomputes.
     */
    private var nextUpdateTime: Long = 0
    /**
     * Wall-clock millis after which maybeRefresh starts a new fetch; at 0 the first check fetches.
     */
    private var nextLocationCheckTime: Long = 0
    /**
     * True from the start of fetchWeather(coords) until its coroutine finishes, so maybeRefresh
     * does not start an overlapping fetch.
     */
    private var isCalculating = false
    /**
     * The running fetch coroutine, cancelled when a new fetch starts and in onDestroyed.
     */
    private var locationJob: Job? = null

    /**
     * Kept as Float to match the preference values, so data-class equality against
     * loadSavedLocation() compares exactly what was stored.
     */
    internal data class Coordinates(val latitude: Float, val longitude: Float)

    /**
     * Matches only ServerConnectionException instances whose isRetryable is true; every other
     * exception gives false.
     */
    private class ServerErrorPredicate : (Exception) -> Boolean {
        override fun invoke(e: Exception): Boolean {
            return (e is ServerConnectionException) && e.isRetryable
        }
    }

    /**
     * Ignores a null result or one without a last location; otherwise saves that location as the
     * weather location in a launcher coroutine.
     */
    internal inner class WeatherLocationCallback : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            val location = result?.lastLocation
            if (location != null) {
                launcher.launch {
                    applyDeviceLocation(location)
                }
            }
        }
    }

    /**
     * Returns exactly what calculateNewWeather returns for the same coordinates.
     */
    private suspend fun connectToServerWeather(coordinates: Coordinates): WeatherData? {
        return calculateNewWeather(coordinates)
    }

    /**
     * Returns null at once when the server has no auth token; otherwise sends a
     * bearer-authenticated request for the coordinates and parses the body with the current time
     * as its timestamp.
     */
    private suspend fun fetchNewWeatherData(coordinates: Coordinates): WeatherData? {
        val auth = launcher.server.authToken
            ?: return null

        val builder = HttpRequest.Builder()
        builder.url(
            "https://app.example/api/weather?lat=${coordinates.latitude}&long=${coordinates.longitude}&lang=en"
        )
        builder.header("Authorization", "Bearer $auth")
        val request = builder.build()

        // use closes the response after the body has been read, on both the success and the
        // exception path.
        return launcher.server.execute(request).use { response ->
            val body = response.body()?.string().orEmpty()
            val weatherData = parseWeather(body, System.currentTimeMillis())

            // Only cache a response that could be parsed
            if (weatherData != null) {
                writeCache(body)
            }

            weatherData
        }
    }

    /**
     * This asynchronously loads the existing cached weather data
     */
    init {
        // The cache is read on the IO dispatcher; the rest of this block runs back in the
        // launcher's coroutine context.
        launcher.launch {
            val data = withContext(Dispatchers.IO) { readCachedWeather() }
            if (data != null) {
                setWeatherData(data)
                // The cache is the forecast for the saved location: a later change of it (or its
                // clearing) drops the cache.
                location = loadSavedLocation()
            }

            // Make sure we don't poll for a location more than once in two hours
            nextLocationCheckTime = weatherData?.let { it.createdTimestamp + 7200000 } ?: 0

            // Both listeners are registered only after the cache has been applied, so their
            // callbacks begin from the restored state.
            launcher.homeKeyController.addSessionListener(this@WeatherProvider)
            launcher.preferences.registerOnSharedPreferenceChangeListener(this@WeatherProvider)

            // With a cache loaded, setPreview has just pushed nextUpdateTime 15 minutes ahead, so
            // only the fetch check can act here. For example, a 3-hour-old cache is past its
            // 2-hour mark and triggers a fetch.
            maybeRefresh(System.currentTimeMillis())
        }
    }

    /**
     * Fetches the weather for the saved location in a background coroutine.
     */
    private fun fetchWeather() {
        // Without a saved location no fetch is made; the item is redrawn so it reflects the
        // current state.
        val coords = loadSavedLocation() ?: run {
            notifyChanged()
            return
        }

        // No fetch is started while UpdateGate reports that the remote config requires an update.
        if (UpdateGate.isUpdateRequired(launcher.remoteConfig)) return

        fetchWeather(coords)
    }

    /**
     * The fetch past the update gate: a new forecast for [coords] in a background coroutine.
     */
    internal fun fetchWeather(coords: Coordinates) {
        // The flag is set before the coroutine launches, so a maybeRefresh call in the meantime
        // does not start a second fetch.
        isCalculating = true
        // Cancelling the previous job leaves at most one fetch able to apply its result.
        locationJob?.cancel()
        locationJob = launcher.launch {
            val data = calculateNewWeather(coords)
            if (data != null) {
                setWeatherData(data)
            }
            // This is set whether or not data arrived, so a failed fetch is retried through
            // maybeRefresh no sooner than 2 hours later.
            nextLocationCheckTime = System.currentTimeMillis() + 7200000
            isCalculating = false
        }
    }

    /**
     * This:
     * * waits for a network connection
     * * gets a temporary location if the user has travelled far enough
     * * refreshes the weather data
     *
     * @param coords The saved location.
     * @return the new weather data, or null if it couldn't be loaded.
     */
    private suspend fun calculateNewWeather(coords: Coordinates): WeatherData? {
        // Suspends until the network monitor reports a connection; nothing below runs offline.
        launcher.networkMonitor.awaitConnection()

        // The travel check runs only when the user chose the automatic location.
        val locationUpdate = if (isLocationDynamic()) getLocationIfTravelled(coords) else null
        // Use the current location for this fetch if the user has travelled
        val coordinates = if (locationUpdate != null) {
            Coordinates(
                latitude = locationUpdate.latitude.toFloat(),
                longitude = locationUpdate.longitude.toFloat()
            )
        } else {
            coords
        }
        // Network and file work run on the IO dispatcher; a null response yields null and leaves
        // the cache untouched.
        val data = withContext(Dispatchers.IO) {
            val json = WeatherApi.fetchForecast(coordinates.latitude, coordinates.longitude)
            if (json == null) {
                null
            } else {
                writeCache(json)
                // The current time becomes the created timestamp, which init later uses to space
                // out fetches.
                parseWeather(json, System.currentTimeMillis())
            }
        }
        // Set before applyDeviceLocation writes the preferences. Both store the same Float values,
        // so the preference listener finds them equal and does not clear the new cache.
        location = coordinates
        // The device location becomes the saved location only when the fetch with it succeeded.
        if (data != null && locationUpdate != null) {
            applyDeviceLocation(locationUpdate)
        }
        return data
    }

    /**
     * Clears the in-memory forecast first, which redraws through setPreview, then deletes the file
     * on IO and fetches for the currently saved location.
     */
    private fun clearCache() {
        setWeatherData(null)
        launcher.launch {
            withContext(Dispatchers.IO) { File(context.cacheDir, "weather").delete() }
            fetchWeather()
        }
    }

    /**
     * Re-reading lets parseWeather apply the current unit preference; a missing or expired cache
     * leaves the current data in place.
     */
    private fun reloadCache() {
        launcher.launch {
            val data = withContext(Dispatchers.IO) { readCachedWeather() }
            if (data != null) {
                setWeatherData(data)
            }
        }
    }

    /**
     * -1 marks an unset coordinate, as clearLocation writes it; if either value is -1 the result
     * is null.
     */
    private fun loadSavedLocation(): Coordinates? {
        val preferences = launcher.preferences
        val latitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1.0f)
        val longitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1.0f)
        if (latitude != -1.0f && longitude != -1.0f) {
            return Coordinates(latitude, longitude)
        }
        return null
    }

    private fun isLocationDynamic(): Boolean =
        launcher.preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)

    /**
     * This reads the cached weather data. If the data hasn't expired it's returned,
     * otherwise the cache file is deleted.
     *
     * @return the cached WeatherData, or null if it is missing, expired or unreadable.
     */
    private fun readCachedWeather(): WeatherData? {
        val cacheFile = File(context.cacheDir, "weather")
        if (cacheFile.exists()) {
            // lastModified is also passed to parseWeather as the created timestamp, so the data's
            // age counts from the last cache write.
            val lastModified = cacheFile.lastModified()
            // Don't use the file if it's older than 12 hours
            if (System.currentTimeMillis() > lastModified + 43200000) {
                // For example, a file written 13 hours ago exceeds 43,200,000 ms and is deleted
                // here.
                cacheFile.delete()
                return null
            }

            try {
                val json =
                    cacheFile.bufferedReader(Charset.forName("UTF-8")).use { it.readText() }
                return parseWeather(json, lastModified)
            } catch (e: Exception) {
                // A read or parse failure is reported and yields null; the file is kept.
                CrashReporter.report(e)
            }
        }
        return null
    }

    /**
     * Decodes leniently and skips unknown JSON keys, then stamps the result with the unit
     * preference and the given timestamp. Any failure is logged and gives null.
     */
    private fun parseWeather(json: String, timestamp: Long): WeatherData? {
        return try {
            Json { ignoreUnknownKeys = true; isLenient = true }.decodeFromString(WeatherData.serializer(), json).also {
                it.setCreatedTimestamp(usesMetricUnits(launcher.preferences), timestamp)
            }
        } catch (e: Exception) {
            IntentHelper.logError(e)
            null
        }
    }

    /**
     * Redraws the weather item.
     */
    private fun notifyChanged() {
        // Asks the layout manager to rebind item 12 and the home screen to update the clock card.
        with(launcher) {
            layoutManager.notifyItemChanged(12)
            // The clock card on the home list shows the preview too.
            layoutManager.homeScreen.updateClockCard()
        }
    }

    val weatherData: WeatherData?
        get() = currentWeatherData
    val preview: WeatherPreview?
        get() = currentPreview

    /**
     * Marks this object for destruction.
     */
    fun onDestroyed() {
        // Stops any running fetch, redraws, and removes the two listeners that init registered.
        locationJob?.cancel()

        notifyChanged()
        launcher.homeKeyController.removeSessionListener(this)
        launcher.preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only two keys are handled. putLocation writes latitude, longitude and name in one apply,
        // so watching the longitude key is enough to see a location change.
        when (key) {
            "dralalio.launcher.key.USE_METRIC_UNITS" -> reloadCache()
            "dralalio.launcher.key.WEATHER_LOCATION_LONG" -> {
                // We need to clear the cache if the saved location was changed
                val location = loadSavedLocation()
                // Writing the same coordinates again, as calculateNewWeather does after a
                // successful travel fetch, keeps the cache.
                if (location == this.location) return
                clearCache()
                notifyChanged()
            }
        }
    }

    /**
     * @return true if the weather provider has a saved location.
     */
    fun hasLocation() = loadSavedLocation() != null

    private fun showLocationRequiredDialog(activity: Activity) {
        // With permission granted, the location settings check runs; otherwise the permission is
        // requested.
        if (LocationHelper.hasLocationPermission(activity)) {
            checkLocationSettings(activity)
        } else {
            LocationHelper.requestLocationPermission(activity)
        }
    }

    private fun showPleaseChooseDialog(activity: Activity) {
        // The user types a place name that is forward-geocoded; the first usable address is saved
        // and the dialog closes.
        val dialog = MaterialDialog(activity).apply {
            title(R.string.weather_location_fixed)
            // Cancelling returns to the automatic-or-fixed chooser rather than leaving the flow.
            negativeButton(android.R.string.cancel) {
                dismiss()
                requestPermission(activity)
            }
            input { _, text ->
                val addresses = forwardGeocode(text.toString())
                if (!addresses.isNullOrEmpty()) {
                    applyAddress(addresses[0])
                    dismiss()
                }
            }
            // Keeps the dialog open when no address matches, so the user can try another name.
            noAutoDismiss()
            positiveButton(android.R.string.ok)
        }

        dialog.show()
    }

    /**
     * Shows a no-network message and stops when offline, and stops silently for a finishing
     * activity; otherwise lets the user choose between the automatic and the fixed location.
     */
    fun requestPermission(activity: Activity) {
        if (!launcher.networkMonitor.isConnected()) {
            MaterialDialog(activity).apply {
                message(R.string.error_no_network)
                positiveButton(android.R.string.ok)
                show()
            }
            return
        }

        if (activity.isFinishing) return

        // Without a Geocoder only the automatic location can be used
        if (!Geocoder.isPresent()) {
            showLocationRequiredDialog(activity)
            return
        }

        val hasChangedLocation = loadSavedLocation() != null
        MaterialDialog(activity).apply {
            title(R.string.dialog_weather_location_title)
            val options =
                listOf(context.getString(R.string.weather_location_automatic), context.getString(R.string.weather_location_fixed))
            listItemsSingleChoice(
                items = options,
                initialSelection = if (!hasChangedLocation) -1 else if (isLocationDynamic()) 0 else 1,
            ) { _, index, _ ->
                setLocationDynamic(index == 0)
                when (index) {
                    0 -> showLocationRequiredDialog(activity)
                    1 -> showPleaseChooseDialog(activity)
                    else -> throw SwitchCaseException(index)
                }
            }
            show()
        }
    }

    fun onLocationPermissionResult(activity: Activity, granted: Boolean) {
        // A granted permission goes on to the settings check; a denial goes back to the location
        // chooser.
        if (granted) {
            checkLocationSettings(activity)
        } else {
            requestPermission(activity)
        }
    }

    fun checkLocationSettingsSilently(activity: Activity) {
        // Same settings check, but a resolvable failure shows no resolution screen.
        checkLocationSettings(activity, false)
    }

    /**
     * When the settings check succeeds, location updates are requested, and each result is saved
     * as the weather location. A failure that cannot be resolved is reported. A resolvable one
     * starts the system resolution with REQ_CODE_LOCATION_SETTINGS when showResolution is true.
     */
    private fun checkLocationSettings(activity: Activity, showResolution: Boolean = true) {
        val client = LocationServices.getFusedLocationProviderClient(activity)
        val request = LocationHelper.createLocationRequest()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val location = result.lastLocation ?: return
                launcher.launch { applyDeviceLocation(location) }
            }
        }
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(request)
        val task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())
        task.addOnSuccessListener { client.requestLocationUpdates(request, callback, null) }
        task.addOnFailureListener(activity) { e ->
            if (e !is ResolvableApiException) {
                CrashReporter.reportError(context)
                return@addOnFailureListener
            }
            if (!showResolution) return@addOnFailureListener
            try {
                e.startResolutionForResult(activity, LocationHelper.REQ_CODE_LOCATION_SETTINGS)
            } catch (ignored: IntentSender.SendIntentException) {
            }
        }
    }

    /**
     * Refreshes the preview and the weather when they are due.
     */
    override fun onIdleTimeout(currentTime: Long) {
        // Idle timeouts are the recurring trigger that drives both timers in maybeRefresh.
        maybeRefresh(currentTime)
    }

    /**
     * This updates the dynamic weather data.
     *
     * @param weather a WeatherData object containing current/forecast data
     */
    fun setWeatherData(weather: WeatherData?) {
        // Passing null clears both the data and the preview.
        currentWeatherData = weather
        setPreview(weather?.getWeatherAt(System.currentTimeMillis()))
    }

    /**
     * Every new preview resets the 15-minute preview timer and redraws.
     */
    private fun setPreview(preview: WeatherPreview?) {
        currentPreview = preview
        // This adds a 15 min buffer before the next delta update.
        nextUpdateTime = System.currentTimeMillis() + 900000
        notifyChanged()
    }

    /**
     * This writes the weather JSON to the weather cache file.
     *
     * @param json the JSON string to be cached
     */
    private fun writeCache(json: String) {
        // Overwrites the single cache file; a write failure is reported, not thrown.
        val cacheFile = File(context.cacheDir, "weather")
        try {
            cacheFile.bufferedWriter(Charset.forName("UTF-8")).use { it.write(json) }
        } catch (e: Exception) {
            CrashReporter.report(e)
        }
    }

    /**
     * apply writes asynchronously.
     */
    private fun setLocationDynamic(isDynamic: Boolean) = with(launcher.preferences.edit()) {
        putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", isDynamic)
        apply()
    }

    /**
     * Runs two independent timers. For example, if the preview was set at t, a call at t + 900,001
     * ms recomputes it from the stored forecast without any network access.
     */
    private fun maybeRefresh(currentTime: Long) {
        if (currentTime > nextUpdateTime) {
            // This adds a 15 min buffer before the next delta update.
            nextUpdateTime = currentTime + 900000
            setPreview(weatherData?.getWeatherAt(currentTime))
        }

        // fetchWeather returns without a fetch when no location is saved, so this check repeats on
        // each timeout until one is saved.
        if (currentTime > nextLocationCheckTime && !isCalculating) {
            // This fetches new weather for the saved location
            fetchWeather()
        }
    }

    /**
     * Returns the current location if the user has moved far away from the saved location.
     *
     * @return the current location, or null if it is unknown or close to the saved location
     */
    private suspend fun getLocationIfTravelled(coords: Coordinates): Location? {
        // Only use the current location if the user has moved at least 100km
        val location = requestCurrentLocationSilently(context) ?: return null
        val results = FloatArray(1)
        Location.distanceBetween(
            coords.latitude.toDouble(), coords.longitude.toDouble(),
            location.latitude, location.longitude, results)
        // distanceBetween puts meters in results[0]: 99,999 m gives null, while 150,000 m returns
        // the current location.
        return if (results[0] < 100000) null else location
    }

    private suspend fun requestCurrentLocationSilently(context: Context): Location? {
        // Returns null without permission. A last known fix is used if it is at most 7,200,000 ms
        // old; otherwise a fresh fix is requested and held to the same age limit.
        KotlinUtil.assertOnMainThread()
        if (!LocationHelper.hasLocationPermission(context)) return null

        val client = LocationServices.getFusedLocationProviderClient(context)
        // Locations older than two hours are ignored
        val lastLocation = LocationHelper.getLastLocation(client)
            ?.takeIf { it.time >= System.currentTimeMillis() - 7200000 }
        if (lastLocation != null) return lastLocation

        return LocationHelper.requestCurrentLocation(client)
            ?.takeIf { it.time >= System.currentTimeMillis() - 7200000 }
    }

    fun clearLocation() {
        // Writes the -1 markers and a null name; the preference listener then sees a null location
        // and, if it differs from location, clears the cache.
        putLocation(-1.0f, -1.0f, null)
    }

    private suspend fun applyDeviceLocation(loc: Location) {
        applyLocation(loc.latitude, loc.longitude)
    }

    private suspend fun applyLocation(lat: Double, lon: Double) {
        // The name comes from reverse geocoding on IO; if no address is found, the name is null.
        val locationName = withContext(Dispatchers.IO) {
            reverseGeocode(lat, lon)?.let { IntentHelper.getLabel(it) }
        }
        saveLocation(lat, lon, locationName)
    }

    internal fun applyAddress(address: Address) {
        // The address already carries its coordinates and label, so no reverse geocoding is
        // needed.
        saveLocation(address.latitude, address.longitude, IntentHelper.getLabel(address))
    }

    /**
     * Narrows to Float before storing, matching the Float coordinates compared in
     * onSharedPreferenceChanged.
     */
    private fun saveLocation(lat: Double, lon: Double, name: String?) = putLocation(lat.toFloat(), lon.toFloat(), name)

    /**
     * All three keys go in one apply; a null name removes the name key, so getLocationName falls
     * back to its default text.
     */
    private fun putLocation(lat: Float, lon: Float, name: String?) = with(launcher.preferences.edit()) {
        putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", name)
        putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
        putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", lon)
        apply()
    }

    private fun reverseGeocode(lat: Double, lon: Double): Address? {
        KotlinUtil.assertLauncherMainThread()

        // Reverse geocoding needs a Geocoder backend
        if (!Geocoder.isPresent()) return null

        val geocoder = Geocoder(context, Locale.getDefault())

        val address =
            try {
                // Asks for at most one result; any exception from the geocoder gives null.
                geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
        return address
    }

    internal fun forwardGeocode(name: String): List<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())

        return try {
            // Asks for up to three matches; a null result or an exception gives null, while a list
            // where all matches are filtered out is empty.
            val results = geocoder.getFromLocationName(name, 3) ?: return null
            val filtered = mutableListOf<Address>()
            for (address in results) {
                // Don't add the result unless it's got a readable name and coordinates.
                if (!address.hasLatitude()) continue
                if (!address.hasLongitude()) continue
                val label = IntentHelper.getLabel(address)
                if (label.isNullOrEmpty()) continue
                filtered.add(address)
            }
            filtered
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun openForecast(view: View) {
        // Without a saved location an error is reported and nothing opens.
        val coords = loadSavedLocation() ?: run {
            CrashReporter.reportError(context)
            return
        }

        // The unit segment follows the metric preference; the page address is built from the
        // coordinates, that segment and the device language.
        val units = if (usesMetricUnits(launcher.preferences)) "ca12" else "us12"
        val url = String.format("https://darksky.net/forecast/%s,%s/%s/%s", coords.latitude, coords.longitude, units, Locale.getDefault().language)
        KotlinUtil.startActivityWithBounds(context, url, view)
    }

    /**
     * Holds the temperature text and icon for one point in the forecast; the legacy flag decides
     * whether the icon gets theming.
     */
    data class WeatherPreview(
        val displayTemperature: CharSequence?,
        private val iconRes: Int?,
        private val isFromLegacyProvider: Boolean,
    ) {
        /**
         * Legacy icons are returned as loaded; other icons are wrapped in a ThemedDrawable with
         * the context's colors at intensity 0.7.
         */
        fun getIcon(context: Context): Drawable? {
            // 0, null and the -1 that iconForCondition returns for unknown conditions mean no icon.
            if (iconRes == null || iconRes <= 0) return null
            val drawable = context.getDrawable(iconRes)
            if (isFromLegacyProvider) {
                return drawable
            }
            return ThemedDrawable(drawable).apply {
                applyColors(context)
                setIntensity(0.7f)
            }
        }
    }

    /**
     * Session ends need no work; only idle timeouts matter here.
     */
    override fun onSessionEnded() {}

    companion object {
        fun getIcon(iconName: String): Int {
            // partly-cloudy-night is drawn with the clear-day icon; every other name goes straight
            // to iconForCondition.
            val condition = if (iconName == "partly-cloudy-night") "clear-day" else iconName
            return iconForCondition(condition)
        }

        fun iconForCondition(condition: String) = when (condition) {
            "clear-day" -> R.drawable.ic_outline_weather_clear
            "clear-night" -> R.drawable.ic_outline_weather_clear_night
            "rain" -> R.drawable.ic_outline_weather_rain
            "snow" -> R.drawable.ic_outline_weather_snow
            "sleet" -> R.drawable.ic_outline_weather_sleet
            "wind" -> R.drawable.ic_outline_weather_windy
            "fog" -> R.drawable.ic_outline_weather_fog
            "cloudy" -> R.drawable.ic_outline_weather_cloudy
            "partly-cloudy-day" -> R.drawable.ic_outline_weather_partly_cloudy
            "partly-cloudy-night" -> R.drawable.ic_outline_weather_partly_cloudy_night
            else -> {
                // Unknown conditions are logged and return -1, which WeatherPreview.getIcon treats
                // as no icon.
                IntentHelper.logError(SwitchCaseException(condition))
                -1
            }
        }

        /**
         * roundToInt rounds half up: 21.5 gives "22°", and -0.4 gives "0°".
         */
        fun formatTemperature(temperature: Float): String = temperature.roundToInt().toString() + "°"

        fun formatPrecipitation(probability: Float): String? {
            // Rounds to the nearest ten percent: 0.24 becomes 20 and returns null, 0.25 becomes 30
            // and returns "30%", and 0.86 returns "90%".
            val percent = (probability * 10).roundToInt() * 10
            return when {
                percent < 25 -> null
                else -> "$percent%"
            }
        }

        fun usesMetricUnits(preferences: SharedPreferences): Boolean {
            // Without an explicit choice, the default comes from the locale's country.
            return preferences.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", defaultsToMetric)
        }

        fun hasCachedWeather(provider: LauncherComponent): Boolean {
            // True only when the launcher has a weather provider and that provider has a saved
            // location.
            val weatherProvider = provider.weather.weatherProvider
            return weatherProvider != null && weatherProvider.hasLocation()
        }

        fun getLocationName(provider: LauncherComponent): String =
            provider.preferences.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
                ?: provider.context.getString(R.string.pref_weather_location_summary_none)

        private val defaultsToMetric: Boolean
            get() = !arrayOf("US", "LR", "MM").contains(Locale.getDefault().country)
    }
}
