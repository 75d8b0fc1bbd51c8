/*
 * Contract for a cloneable task that receives progress events, can be cancelled, and may expose a
 * snapshot.
 */
package unnamed

interface CancellableTask : Cloneable {

    fun onEvent(event: ProgressEvent)

    fun cancel()

    fun getSnapshot(): Snapshot?
}
