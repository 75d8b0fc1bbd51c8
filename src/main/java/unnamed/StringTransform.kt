/*
 * Declares an internal contract that maps one string to another.
 */
package unnamed

internal interface StringTransform {
  fun transform(s: String) : String
}
