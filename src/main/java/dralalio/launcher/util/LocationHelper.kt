/*
 * Handles coarse-location work for the weather feature: checking and requesting the permission,
 * reading the cached or one fresh fix from a FusedLocationProviderClient, and passing permission
 * and settings results to the grid controller's weather provider. Callback-based Play services
 * calls become suspend functions by resuming a continuation from listeners. Activity result
 * callbacks must be forwarded to the two handle methods, which return true only for the request
 * codes defined here.
 */
package dralalio.launcher.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dralalio.launcher.core.LauncherComponent
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LocationHelper {

    /**
     * Distinct request codes let the handle methods claim only their own results and pass
     * everything else through with false.
     */
    private const val REQ_CODE_PERMISSION = 5400
    const val REQ_CODE_LOCATION_SETTINGS = 5403

    fun hasLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * The continuation gets the cached location, or null when the task fails or holds no fix.
     */
    suspend fun getLastLocation(client: FusedLocationProviderClient): Location? =
        suspendCoroutine { cont ->
            fetchLastLocation(client) { location ->
                cont.resume(location)
            }
        }

    fun handlePermissionResult(
        activity: Activity,
        component: LauncherComponent,
        requestCode: Int,
        grantResults: IntArray
    ): Boolean {
        return when (requestCode) {
            REQ_CODE_PERMISSION -> {
                // An empty grantResults array, as when the prompt is cancelled, counts as denied.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                val weatherLocation = component.weather.weatherProvider != null
                // The weather provider is notified only when one has been made (weather is on).
                if (weatherLocation) {
                    val weatherProvider = component.gridController.weatherProvider
                    if (weatherProvider != null) {
                        weatherProvider.onLocationPermissionResult(activity, granted)
                    }
                }
                // The code is claimed even when no provider exists, so the caller should not
                // handle it again.
                true
            }
            else -> false
        }
    }

    /**
     * Asks for coarse location, the permission hasLocationPermission checks.
     */
    fun requestLocationPermission(activity: Activity) {
        // The answer arrives through handlePermissionResult under REQ_CODE_PERMISSION.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf("android.permission.ACCESS_COARSE_LOCATION"),
            REQ_CODE_PERMISSION
        )
    }

    fun handleActivityResult(
        component: LauncherComponent,
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        return when (requestCode) {
            // resultCode and data are not read; the provider rechecks settings whatever the user
            // chose.
            REQ_CODE_LOCATION_SETTINGS -> {
                val weatherProvider = component.gridController.weatherProvider
                if (weatherProvider != null) {
                    weatherProvider.checkLocationSettingsSilently(activity)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Asks for one low-power update; setNumUpdates(1) ends the request after it arrives, so the
     * 10000 ms interval does not produce repeats.
     */
    fun createLocationRequest(): LocationRequest {
        val request = LocationRequest.create()
        request.setPriority(LocationRequest.PRIORITY_LOW_POWER)
        request.setNumUpdates(1)
        request.setInterval(10000L)
        return request
    }

    fun fetchLastLocation(client: FusedLocationProviderClient, callback: (Location?) -> Unit) {
        // lastLocation returns only a cached fix and can succeed with null.
        val task = client.lastLocation
        task.addOnSuccessListener(SuccessListener(callback))
        task.addOnFailureListener(FailureListener(callback))
    }

    private class SuccessListener(
        private val callback: (Location?) -> Unit
    ) : com.google.android.gms.tasks.OnSuccessListener<Location?> {
        override fun onSuccess(location: Location?) {
            callback(location)
        }
    }

    private class FailureListener(
        private val callback: (Location?) -> Unit
    ) : com.google.android.gms.tasks.OnFailureListener {
        /**
         * The exception is dropped, so callers cannot tell a failure from having no cached fix.
         */
        override fun onFailure(e: Exception) {
            callback(null)
        }
    }

    private class LocationResultCallback(
        private val cont: Continuation<Location?>
    ) : LocationCallback() {
        /**
         * Runs on the main looper passed in requestCurrentLocation; a null result or one without a
         * location resumes with null.
         */
        override fun onLocationResult(result: LocationResult?) {
            val location = result?.lastLocation
            cont.resume(location)
        }
    }

    suspend fun requestCurrentLocation(client: FusedLocationProviderClient): Location? {
        KotlinUtil.assertOnMainThread()
        return suspendCoroutine { cont ->
            val request = createLocationRequest()
            val callback = LocationResultCallback(cont)
            // Updates are delivered on the main looper, so the continuation is resumed from the
            // main thread.
            val looper = Looper.getMainLooper()
            client.requestLocationUpdates(request, callback, looper)
        }
    }
}
