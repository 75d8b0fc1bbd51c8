package dralalio.launcher.savesystem.sql

/**
 * Key of a stored row: its id and the type of table it lives in (0 app, 1 widget).
 * Equality follows the key alone; the other fields are row state.
 */
data class SqlRecord(val id: Int, val type: Int) {
    /**
     * Declared in the body, so these are left out of equals, hashCode and copy.
     */
    var flags: Int = 0

    var count: Int = 0

    var startIndex: Int = 0

    var endIndex: Int = 0
}
