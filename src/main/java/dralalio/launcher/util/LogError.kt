package dralalio.launcher.util

import unnamed.CrashReporter

/** Logs a caught failure through the launcher's error reporter. */
fun Throwable.logError() = CrashReporter.report(this)
