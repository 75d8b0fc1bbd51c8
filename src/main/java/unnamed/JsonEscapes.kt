/*
 * Builds, when the object loads, a lookup table that turns a JSON escape letter such as 'n' or 't'
 * back into the character it encodes.
 */
package unnamed

object JsonEscapes {
    // Maps an escape letter to the character it stands for
    @JvmField
    val escapeTable: CharArray = CharArray(117)

    init {
        for (i in 0..31) {
            putEscape(i, 'u')
        }
        putEscape('\b', 'b')
        putEscape('\t', 't')
        putEscape('\n', 'n')
        putEscape('\u000c', 'f')
        putEscape('\r', 'r')
        putEscape('/', '/')
        putEscape('\"', '\"')
        putEscape('\\', '\\')
    }

    private fun putEscape(ch: Char, escaped: Char) {
        putEscape(ch.code, escaped)
    }

    private fun putEscape(ch: Int, escaped: Char) {
        // The 'u' escape has no single-character result, and its code, 117, is one past the
        // array's last slot.
        if (escaped != 'u') {
            escapeTable[escaped.code] = ch.toChar()
        }
    }
}
