package unnamed

/**
 * Debug-build tooling: holds the loggers that debug builds add at start.
 */
object DebugTools {

    private val loggers = mutableListOf<DebugLogger>()

    fun addLogger(logger: DebugLogger) {
        // Kept for the life of the process; duplicates are not checked.
        loggers.add(logger)
    }

    class DebugLogger
}
