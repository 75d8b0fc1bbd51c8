/*
 * Records a suppressed throwable by attaching it to the original one.
 */
package unnamed

open class SuppressedThrowableCollector : ThrowableHandler() {
    override fun recordSuppressed(original: Throwable, suppressed: Throwable) {
        original.addSuppressed(suppressed)
    }
}
