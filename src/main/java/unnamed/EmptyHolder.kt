/*
 * Declares an internal class that has no members, state or behavior.
 */
package unnamed

internal class EmptyHolder
