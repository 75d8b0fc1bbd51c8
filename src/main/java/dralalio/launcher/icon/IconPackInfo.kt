package dralalio.launcher.icon

/**
 * Holds two strings and has no behaviour of its own.
 */
class IconPackInfo(
        val first: String,
        val second: String)
