package dralalio.launcher.icon

/**
 * Data class for stores information about an icon pack
 */
internal data class IconPackInfo(
        val packageName: String,
        val label: String)
