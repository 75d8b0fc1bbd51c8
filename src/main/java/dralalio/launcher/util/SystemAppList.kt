/*
 * Fixed list of Android system app package names as a top-level array.
 */
package dralalio.launcher.util

val packageNames = arrayOf(
        "com.android.systemui",
        "com.android.gallery3d",
        "com.android.mediacenter",
        "com.android.settings")
