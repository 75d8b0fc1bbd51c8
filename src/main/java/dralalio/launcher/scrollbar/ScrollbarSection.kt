package dralalio.launcher.scrollbar

/** Section keys for items that belong to no scrollbar section. */
object ScrollbarSection {
    /**
     * Exposes NONE to Java as a static field. Its type is 0, which ScrollbarAdapter.add never
     * turns into a section.
     */
    @JvmField
    val NONE = RowItem(0)
}
