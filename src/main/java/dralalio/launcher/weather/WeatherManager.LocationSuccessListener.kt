/*
 * Once a location-settings check succeeds, starts fused location updates for the stored request
 * and sends them to the weather location callback.
 */
package dralalio.launcher.weather

import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener
import dralalio.launcher.weather.WeatherProvider.WeatherLocationCallback

internal class LocationSuccessListener<TResult>(
    private val client: FusedLocationProviderClient,
    private val request: LocationRequest,
    private val callback: WeatherLocationCallback
) : OnSuccessListener<LocationSettingsResponse> {

    override fun onSuccess(response: LocationSettingsResponse) {
        // Updates arrive on the main looper, so the callback runs on the main thread. The settings
        // response itself is not read.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

}
