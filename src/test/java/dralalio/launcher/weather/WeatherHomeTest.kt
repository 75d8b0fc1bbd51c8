/*
 * Exercises weather on the home screen's clock tile, which is the first row of the home list. The
 * location and units come from preferences, and a "weather" file in the cache dir holds the
 * forecast JSON. Tests write both before startHome, because the tile is filled from them at start.
 * A Robolectric shadow replaces Geocoder so that only "Tübingen" resolves. WeatherServiceStandIn
 * serves forecasts only where a fetch is needed. tearDown closes it, restores the default API base
 * URL and resets HomeTestSupport.
 */
package dralalio.launcher.weather

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.TextView
import android.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.list.getRecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.CustomSearchView
import dralalio.launcher.util.LocationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.HomeTestSupport
import unnamed.HomeTestSupport.await
import unnamed.HomeTestSupport.startHome
import kotlinx.serialization.json.Json
import java.io.File
import java.util.Locale

/** Weather on the home screen's clock tile (the first row of the home list). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WeatherHomeTest.PlacesGeocoder::class])
class WeatherHomeTest {
    /**
     * Getters rather than stored values, so each use resolves the application and files of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val cacheFile get() = File(app.cacheDir, "weather")
    /**
     * Only the fetch test starts a service, so tearDown closes it only if set.
     */
    private var standIn: WeatherServiceStandIn? = null

    /** The geocoder knows one place. */
    @Implements(Geocoder::class)
    class PlacesGeocoder {
        @Implementation
        fun getFromLocationName(name: String, max: Int): List<Address> =
            if (name == "Tübingen") listOf(Address(Locale.GERMANY).apply {
                latitude = 48.5; longitude = 9.25; locality = "Tübingen"
            }) else emptyList()

        companion object {
            // Geocoder.isPresent is static, so its shadow must be a JVM static too; it reports a
            // geocoder as available.
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }
    }

    @After
    fun tearDown() {
        standIn?.close()
        WeatherApi.baseUrl = WeatherApi.DEFAULT_BASE_URL
        HomeTestSupport.reset()
    }

    /**
     * commit() writes synchronously, so the location is stored before startHome reads it.
     */
    private fun setLocation(lat: Float, lon: Float, metric: Boolean) = prefs.edit()
        .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
        .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", lon)
        .putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", "Tübingen")
        .putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", metric).commit()

    private fun weatherButton(activity: HomeActivity): TextView =
        HomeTestSupport.homeList(activity).getChildAt(0).findViewById(R.id.weather_button)!!

    private fun awaitTile(activity: HomeActivity, text: String) {
        await { weatherButton(activity).text.toString() == text }
    }

    /**
     * Fails fast if the weather component has no provider.
     */
    private fun provider(component: LauncherComponent) = component.weather.weatherProvider!!

    @Test
    fun theCachedForecastShowsAtStart() {
        setLocation(48.5f, 9.25f, metric = true)
        // The forecast is stamped with the current time, so it is within the twelve-hour limit and
        // is shown.
        cacheFile.writeText(WeatherServiceStandIn.forecast(48.5f, 9.25f, System.currentTimeMillis() / 1000))
        val (activity, _) = startHome(0)

        awaitTile(activity, "7°")
        assertNotNull(weatherButton(activity).compoundDrawablesRelative[0])
    }

    @Test
    fun aCacheOlderThanTwelveHoursIsDropped() {
        setLocation(48.5f, 9.25f, metric = true)
        // Thirteen hours ago, set both in the forecast and as the file's modification time.
        val then = System.currentTimeMillis() - 13 * 3600_000L
        cacheFile.writeText(WeatherServiceStandIn.forecast(48.5f, 9.25f, then / 1000))
        cacheFile.setLastModified(then)
        val (activity, component) = startHome(0)

        await { !cacheFile.exists() }
        assertEquals(null, provider(component).weatherData)
        // With the cache dropped and a location set, the tile stays blank.
        assertEquals("", weatherButton(activity).text.toString())
    }

    @Test
    fun theFetchPastTheGateCachesTheStandInForecastAndTheTileShowsIt() {
        standIn = WeatherServiceStandIn()
        WeatherApi.baseUrl = standIn!!.url
        setLocation(48.5f, 9.25f, metric = true)
        val (activity, component) = startHome(0)

        // The fetch is started directly, and a metric location sends units=si.
        provider(component).fetchWeather(WeatherProvider.Coordinates(48.5f, 9.25f))
        awaitTile(activity, "7°")
        assertTrue(standIn!!.requests.single().startsWith("/forecast/48.5,9.25?units=si"))
        assertTrue(cacheFile.readText().contains("\"hourly\""))
        // The fetched forecast is written to the cache with its hourly points, 24 of them.
        assertEquals(24, provider(component).weatherData!!.hourly.points.size)
    }

    @Test
    fun switchingUnitsReparsesTheCacheInTheOtherUnit() {
        setLocation(48.5f, 9.25f, metric = true)
        cacheFile.writeText(WeatherServiceStandIn.forecast(48.5f, 9.25f, System.currentTimeMillis() / 1000))
        val (activity, component) = startHome(0)
        awaitTile(activity, "7°")

        // Only the unit preference changes. The same cached forecast is shown again in the other
        // unit, so the temperature text changes.
        component.preferences.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false).apply()
        awaitTile(activity, "44°")

        // With the key removed, the default follows the locale: US gives false, Germany true, and
        // en-MM false. The original locale is restored at the end, since it is JVM-wide.
        component.preferences.edit().remove("dralalio.launcher.key.USE_METRIC_UNITS").apply()
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.US)
        assertFalse(WeatherProvider.usesMetricUnits(component.preferences))
        Locale.setDefault(Locale.GERMANY)
        assertTrue(WeatherProvider.usesMetricUnits(component.preferences))
        Locale.setDefault(Locale("en", "MM"))
        assertFalse(WeatherProvider.usesMetricUnits(component.preferences))
        Locale.setDefault(locale)
    }

    @Test
    fun aTapWithoutForecastSaysUnavailableAndWithOneOpensItThenTheFullPage() {
        setLocation(48.5f, 9.25f, metric = true)
        val (activity, component) = startHome(0)
        // Tapping before the location loads would take the no-location path instead.
        await { provider(component).hasLocation() }

        weatherButton(activity).performClick()
        assertEquals(app.getString(R.string.error_weather_unavailable), ShadowToast.getTextOfLatestToast())

        // Decoding is lenient, so keys that WeatherData does not declare are skipped.
        provider(component).setWeatherData(Json { ignoreUnknownKeys = true }.decodeFromString(WeatherData.serializer(),
            WeatherServiceStandIn.forecast(48.5f, 9.25f, System.currentTimeMillis() / 1000)))
        weatherButton(activity).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        assertTrue(popup.isShowing)

        // A tap on the popup opens a view intent whose URL holds the coordinates, and it closes
        // the popup.
        popup.contentView.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!, started.dataString!!.contains("/48.5,9.25/ca12/"))
        assertFalse(popup.isShowing)
    }

    @Test
    fun aFixedPlaceSavesTheFirstGeocoderMatch() {
        val (activity, component) = startHome(0)
        // With no saved location, the tile asks for one.
        awaitTile(activity, app.getString(R.string.weather_enter_location))

        weatherButton(activity).performClick()
        await { ShadowDialog.getLatestDialog() is MaterialDialog }
        val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
        val choices = chooser.getRecyclerView()
        // The dialog's list is measured and laid out by hand so its view holders exist. Position 1
        // is the choice this test takes for a fixed place.
        choices.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        choices.layout(0, 0, 800, 800)
        choices.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The chooser is replaced by a second dialog that holds the text input.
        await { ShadowDialog.getLatestDialog() !== chooser }
        val input = ShadowDialog.getLatestDialog() as MaterialDialog
        input.getInputField().setText("Tübingen")
        // The typed name goes to the shadowed geocoder, and its first match's coordinates and
        // locality are saved.
        input.getActionButton(WhichButton.POSITIVE).performClick()

        assertEquals(48.5f, component.preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1f))
        assertEquals(9.25f, component.preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1f))
        assertEquals("Tübingen", WeatherProvider.getLocationName(component))
        // The default true is passed, so the assertion shows the flag was actively written as
        // false.
        assertFalse(component.preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", true))
        // A location is now set but no forecast is loaded, so the tile is blank.
        awaitTile(activity, "")
    }

    @Test
    fun clearLocationDropsTheForecastAndAsksForALocation() {
        setLocation(48.5f, 9.25f, metric = true)
        cacheFile.writeText(WeatherServiceStandIn.forecast(48.5f, 9.25f, System.currentTimeMillis() / 1000))
        val (activity, component) = startHome(0)
        awaitTile(activity, "7°")

        component.screenStack.openSearch()
        await { component.uiState.isSearchOpen() }
        // Submits the query at once; "/clearlocation" deletes the cache file and the saved
        // location.
        activity.findViewById<CustomSearchView>(R.id.toolbar_search_view)!!.setQuery("/clearlocation", true)

        await { !cacheFile.exists() && !provider(component).hasLocation() }
        assertEquals(null, provider(component).weatherData)
        // Leaves search so the home list and its tile can be read again.
        component.screenStack.goHome()
        awaitTile(activity, app.getString(R.string.weather_enter_location))
    }

    @Test
    fun aDeniedPermissionReachesTheProviderWhichOffersTheChoiceAgain() {
        val (activity, _) = startHome(0)
        awaitTile(activity, app.getString(R.string.weather_enter_location))

        // Feeds a denied coarse-location result into the activity. The test expects the provider
        // to show a MaterialDialog offering the choice again.
        activity.onRequestPermissionsResult(5400, arrayOf("android.permission.ACCESS_COARSE_LOCATION"),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        await { ShadowDialog.getLatestDialog() is MaterialDialog && ShadowDialog.getLatestDialog().isShowing }

        // Once the permission is granted, LocationHelper reports it as held.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION")
        assertTrue(LocationHelper.hasLocationPermission(activity))
    }
}
