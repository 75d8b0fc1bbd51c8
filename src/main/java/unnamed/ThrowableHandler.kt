package unnamed

/** Records a throwable suppressed while another was handled; this base keeps nothing. */
open class ThrowableHandler {
    /**
     * Subclasses override this to keep the throwable; this default drops both.
     */
    open fun recordSuppressed(original: Throwable, suppressed: Throwable) {}
}
