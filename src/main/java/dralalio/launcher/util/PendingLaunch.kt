package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

/** An app launch that waits for the home screen to come back; kept in the preferences. */
object PendingLaunch {
    private const val KEY = "dralalio.launcher.key.PENDING_LAUNCH"

    fun set(context: Context, intent: Intent?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            // A null intent removes the stored launch. URI_INTENT_SCHEME is the scheme get parses
            // with, so the two must match.
            if (intent == null) remove(KEY) else putString(KEY, intent.toUri(Intent.URI_INTENT_SCHEME))
        }.apply()
    }

    /**
     * Returns null when nothing is stored. parseUri throws URISyntaxException on a malformed
     * stored string.
     */
    fun get(context: Context): Intent? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null)
                    ?.let { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }
}
