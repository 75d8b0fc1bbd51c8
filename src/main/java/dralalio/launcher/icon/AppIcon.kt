package dralalio.launcher.icon

/**
 * One icon offered as a custom icon: its display name and the key it is cached and loaded under.
 */
data class AppIcon(val name: String, private val key: String) {

    /**
     * The key is private, so this is how it is read; equality still compares name and key.
     */
    fun key(): String = key
}
