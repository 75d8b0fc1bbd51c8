/*
 * Declares an open subclass of BaseHolder that adds no members.
 */
package unnamed

internal open class PlaceholderHolder : BaseHolder()
