package dralalio.launcher.util

/** A package under one user, the user given by its serial number. */
data class PackageKey(val packageName: String, val userSerial: Long)
