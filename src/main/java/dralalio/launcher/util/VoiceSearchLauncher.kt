/*
 * Starts three assistant activities from one hard-coded package, each with flags that open it in a
 * new task. Failures are reported to the crash reporter instead of propagating to the caller.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import unnamed.CrashReporter
import unnamed.startActivitySafely

object VoiceSearchLauncher {
	
	fun launchVoiceCommand(context: Context) {
		try {
			// Restricting the intent to one package means only that app can handle the voice
			// command.
			context.startActivitySafely(
					Intent(Intent.ACTION_VOICE_COMMAND)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
							.setPackage("com.google.android.googlequicksearchbox"),
					null
			)
		} catch (e: ActivityNotFoundException) {
			// Caught ahead of the generic Exception, so a missing activity is reported without the
			// throwable attached.
			CrashReporter.reportError(context)
		} catch (e: IllegalArgumentException) {
			CrashReporter.reportError(context)
		} catch (e: Exception) {
			CrashReporter.reportError(context, e)
		}
	}

	/**
	 * Targets an explicit component with the launcher MAIN intent, so only that exact activity
	 * class can resolve.
	 */
	fun launchSearchActivity(context: Context) {
		val componentName = ComponentName(
				"com.google.android.googlequicksearchbox",
				"com.google.android.googlequicksearchbox.SearchActivity")
		try {
			context.startActivitySafely(
					Intent(Intent.ACTION_MAIN)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
							.addCategory(Intent.CATEGORY_LAUNCHER)
							.setComponent(componentName),
					null
			)
		} catch (e: ActivityNotFoundException) {
			CrashReporter.reportError(context)
		} catch (e: IllegalArgumentException) {
			CrashReporter.reportError(context)
		} catch (e: Exception) {
			CrashReporter.reportError(context, e)
		}
	}

	@SuppressLint("WrongConstant")
	fun launchTextAssist(context: Context) {
		try {
			// Calls startActivity directly with the slide-in options bundle, and CLEAR_TASK wipes
			// any existing task of the target before it starts.
			context.startActivity(
					Intent("com.google.android.googlequicksearchbox.TEXT_ASSIST")
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
							.setPackage("com.google.android.googlequicksearchbox"),
					LauncherUtils.getSlideInOptions(context)
			)
		} catch (e: ActivityNotFoundException) {
			CrashReporter.reportError(context)
		} catch (e: IllegalArgumentException) {
			// An invalid argument is likewise reported without the throwable.
			CrashReporter.reportError(context)
		} catch (e: Exception) {
			CrashReporter.reportError(context, e)
		}
	}
	
}
