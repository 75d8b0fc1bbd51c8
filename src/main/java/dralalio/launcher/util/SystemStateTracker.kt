/*
 * Builds a fingerprint of the locale, database version and SDK level once, at construction. It
 * compares that with the copy in preferences and stores it when they differ. The companion
 * separately keeps a timestamp of the last database update, which is created the first time it is
 * read.
 */
package dralalio.launcher.util

import android.os.Build
import dralalio.launcher.core.AppComponent
import java.util.Locale

class SystemStateTracker(private val launcherContext: AppComponent) {
	
	private val cachedState: String = computeState()

	private fun computeState(): String {
		val locale =
			if (LauncherUtils.isApi24OrLater)
				launcherContext.appContext.resources.configuration.locales.toLanguageTags()
			else
				Locale.getDefault().toString()

		val dbVersion = launcherContext.dbInfo.version
		val sdk = Build.VERSION.SDK_INT

		// For locale tags en-US, database version 12 and SDK 33, this yields en-US-12-33-1.
		return "$locale-$dbVersion-$sdk-1"
	}

	fun hasStateChanged(): Boolean {
		// With no stored value this returns null, so the first run always reports a change.
		val oldState = launcherContext.preferences.getString("dralalio.launcher.key.SYSTEM_STATE", null)
		return cachedState != oldState
	}

	fun saveState() {
		if (!hasStateChanged()) return

		launcherContext.preferences.edit()
				.putString("dralalio.launcher.key.SYSTEM_STATE", cachedState)
				.apply()
	}
	
	companion object {
		
		fun getLastUpdatedDbTime(context: AppComponent): Long {
			val time = context.preferences.getLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", 0)
			// Zero is treated as never stored, so the current time is saved and returned.
			return if (time == 0L) updateLastUpdatedDbTime(context) else time
		}
		
		fun updateLastUpdatedDbTime(context: AppComponent): Long {
			val time = System.currentTimeMillis()
			context.preferences.edit()
				.putLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", time)
				.apply()
			
			return time
		}
		
	}
	
}
