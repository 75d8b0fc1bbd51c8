/*
 * Function type that also carries an integer priority.
 */
package unnamed

interface Prioritized<R> : Function<R> {

    val priority: Int

}
