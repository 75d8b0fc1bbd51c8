package unnamed

/** Takes over what a select screen does with the selection when it is confirmed. */
interface SelectionCallbacks {
    /**
     * Receives no selection, so the implementer has to read it itself.
     */
    fun commit()
}
