package dralalio.launcher.scrollbar

import dralalio.launcher.core.LauncherComponent
import unnamed.AdapterItem

/**
 * Builds the rows of a home list together with its scrollbar sections. A [RowItem] added on its
 * own opens a header section at the current position; each added row opens a new section when
 * its section key differs from the one before.
 */
class ScrollbarAdapter(private val launcher: LauncherComponent, capacity: Int) {

    /**
     * position is the index in items of the section's first row. Headers added back to back all
     * share the same position.
     */
    class Section(val item: RowItem, val position: Int, val isHeader: Boolean)

    val items = ArrayList<AdapterItem>(capacity)
    val sections = ArrayList<Section>()

    /** Position of the first row after the leading headers. */
    val scrollIndex: Int
        get() = sections.firstOrNull { !it.isHeader }?.position ?: 0

    fun add(header: RowItem) {
        // A header takes no row of its own. Its position is the index the next added row will get.
        sections.add(Section(header, items.size, true))
    }

    fun add(item: AdapterItem) {
        val row = item.getSectionItem()
        val last = sections.lastOrNull()
        // Rows without a section (none, or type 0) stay in the section before them.
        if (row != null && row.type != 0 && (last == null || last.item != row)) {
            // Only the previous section is compared. A key that comes back after another one opens
            // a second section, and a row whose key equals a header just added joins that header.
            sections.add(Section(row, items.size, false))
        }
        // Every item becomes a row, whether or not it opened a section.
        items.add(item)
    }
}
