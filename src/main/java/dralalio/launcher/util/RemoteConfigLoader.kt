package dralalio.launcher.util

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Loads the remote config with the app's defaults off the main thread: the boot blocks the main
 * thread while it waits for this.
 */
object RemoteConfigLoader {

    /**
     * These values are read for the keys until a fetched config supplies others.
     */
    private val defaults = mapOf<String, Any>(
        "min_version" to 0L,
        "blacklisted_versions" to "",
        "external_download_link" to "https://play.google.com/store/apps/details?id=dralalio.launcher"
    )

    /**
     * The caller awaits the Deferred. getInstance and setting the defaults run on
     * Dispatchers.Default.
     */
    fun loadAsync(context: Context, scope: CoroutineScope): Deferred<FirebaseRemoteConfig> =
        scope.async(Dispatchers.Default) {
            FirebaseRemoteConfig.getInstance().apply { setDefaultsAsync(defaults) }
        }
}
