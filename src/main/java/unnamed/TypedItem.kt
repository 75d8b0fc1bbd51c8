package unnamed

/**
 * An adapter item of a numbered kind.
 */
interface TypedItem {
    /**
     * The number of the kind; each implementer fixes what it means.
     */
    fun getType(): Int
}
