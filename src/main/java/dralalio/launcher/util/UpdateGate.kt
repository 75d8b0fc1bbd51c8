package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.view.View
import dralalio.launcher.core.LauncherComponent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import unnamed.reportActivityNotFound
import unnamed.reportError

/**
 * Convenience util for accessing the update gate config
 */
object UpdateGate {

    private const val KEY_MIN_VERSION_CODE = "min_version"
    private const val KEY_UPDATE_LINK = "external_download_link"
    private const val KEY_BLACKLISTED_VERSIONS = "blacklisted_versions"

    // the result is cached after the first check, so the config is only parsed once
    private var cachedUpdateRequired: Boolean? = null

    /**
     * @return whether updating is required (e.g. old launcher version is blacklisted and must be updated)
     */
    fun isUpdateRequired(remoteConfig: FirebaseRemoteConfig): Boolean {
        // The first result is kept for the life of the process; remote config changes fetched
        // later have no effect until restart.
        cachedUpdateRequired?.also {
            return it
        }
        val minVersion = remoteConfig.getLong(KEY_MIN_VERSION_CODE)
        // A min_version of 0 is treated as "not configured".
        val updateRequired = if (minVersion == 0L) {
            // no minimum version configured: required once a fixed point in time has passed
            System.currentTimeMillis() > 1590961245000L
        } else if (260 >= minVersion) {
            // Expected as comma-separated integers, for example "250,260" marks this build as
            // blacklisted.
            val packed = remoteConfig.getString(KEY_BLACKLISTED_VERSIONS)
            var isBlacklisted = false

            if (packed.isNotEmpty()) {
                try {
                    isBlacklisted = packed.split(",").map { it.toInt() }
                        .contains(260)
                } catch (e: NumberFormatException) {
                    reportError(e)
                }
            }

            isBlacklisted
        } else {
            // running below the minimum version
            true
        }

        cachedUpdateRequired = updateRequired

        return updateRequired
    }

    /**
     * Opens the Play Store page (or the configured download link if the Play Store doesn't
     * handle it) to install the latest version.
     */
    @JvmStatic
    fun openStorePage(component: LauncherComponent, sourceBounds: View?) {
        val context = component.context

        // Falls back to the remote download link only when no Play Store handler exists; a failed
        // Play Store launch still counts as handled.
        if (!tryOpenPlayStore(context, sourceBounds)) {
            component.remoteConfig.getString(KEY_UPDATE_LINK).let {
                val intent = KotlinUtil.createViewIntent(it)
                intent.prepareIntent()
                intent.sourceBounds = if (sourceBounds != null) {
                    getViewBounds(sourceBounds)
                } else null

                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    reportActivityNotFound(context)
                } catch (e: Exception) {
                    reportError(context, e)
                }
            }
        }
    }

    @JvmStatic
    private fun tryOpenPlayStore(context: Context, v: View?): Boolean {
        val intent = createLauncherIntent(context, "dralalio.launcher")
        val candidates = context.packageManager.queryIntentActivities(intent, 0)

        // launch the Play Store's handler, if it is one of the candidates
        for (r in candidates) {
            // Picks the Play Store explicitly so no chooser appears when several apps handle the
            // intent.
            if (r.activityInfo.applicationInfo.packageName == "com.android.vending") {
                val component = ComponentName(
                    r.activityInfo.applicationInfo.packageName,
                    r.activityInfo.name
                )

                intent.prepareIntent()
                intent.sourceBounds = if (v != null) {
                    getViewBounds(v)
                } else null
                intent.component = component

                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    reportActivityNotFound(context)
                } catch (e: Exception) {
                    reportError(context, e)
                }

                // Returns true even if startActivity threw, since the error was already reported.
                return true
            }
        }

        return false
    }

}
