/*
 * Declares an empty, open, package-internal class with no members.
 */
package unnamed

internal open class Placeholder
