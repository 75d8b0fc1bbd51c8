/*
 * Passes a caught throwable straight to the crash reporter, like logError.
 */
package dralalio.launcher.util

import unnamed.CrashReporter

fun Throwable.report() = CrashReporter.report(this)
