/*
 * Wraps a compiled regex in a Serializable class that offers whole-input matching, replace-all,
 * and a split whose limit handling is written out by hand.
 */
package unnamed

import java.io.Serializable
import java.util.regex.Pattern

class PatternWrapper(private val pattern: Pattern) : Serializable {

    constructor(regex: String) : this(Pattern.compile(regex))

    fun matches(input: CharSequence): Boolean {
        return pattern.matcher(input).matches()
    }

    override fun toString(): String {
        return pattern.toString()
    }

    fun replace(input: CharSequence, replacement: String): String {
        return pattern.matcher(input).replaceAll(replacement)
    }

    fun split(input: CharSequence, limit: Int): List<String> {
        require(limit >= 0) { "Limit must be non-negative, but was $limit." }

        val matcher = pattern.matcher(input)
        // With no match, or a limit of 1, the result is the whole input as a single element.
        if (!matcher.find() || limit == 1) {
            return listOf(input.toString())
        }

        val result = ArrayList<String>(if (limit > 0) minOf(limit, 10) else 10)
        var index = 0
        var matchCount = limit - 1

        // With a limit of 2, "a,b,," split on a comma yields "a" and then the rest "b,,". With
        // limit 0, matchCount is -1, so the loop runs until no match remains, and trailing empty
        // pieces are kept: the result is a, b, "", "".
        do {
            result.add(input.subSequence(index, matcher.start()).toString())
            index = matcher.end()
        } while (!(matchCount >= 0 && result.size == matchCount) && matcher.find())

        result.add(input.subSequence(index, input.length).toString())
        return result
    }

    companion object
}
