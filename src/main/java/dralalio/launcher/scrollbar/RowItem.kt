package dralalio.launcher.scrollbar

import android.os.Process
import android.os.UserHandle

/**
 * A section key of the home list and its scrollbar. Type 1 is the top (star) header, 3 a letter
 * (its value is the letter, its index the letter's code), 4 a user profile, 5 the settings
 * section and the others the named categories. A row also holds whether it is highlighted
 * because the scrollbar is touching its section.
 */
class RowItem @JvmOverloads constructor(
    val type: Int,
    val title: String = "",
    val index: Int = -1
) : Comparable<RowItem> {

    var isHighlighted = false
        private set

    /**
     * Example: letter A (type 3, index 65) gives 3 * 65536 + 66 = 196674. Ids of different types
     * stay apart only while index is in -1..65534.
     */
    val id: Int get() = (type shl 16) + index + 1

    /** What the scrollbar draws for this section; for letters (type 3) it is the letter. */
    val value: Any get() = title

    /** Only rows that stand for items (letters and profiles) can be highlighted. */
    fun isPossiblySelectable(): Boolean = type == 3 || type == 4

    /** Highlights this row when it belongs to the touched section [state]. */
    fun applyState(state: RowItem) {
        // Rows are compared by type, index and title, not by identity.
        isHighlighted = isPossiblySelectable() && state == this
    }

    /**
     * Sections sort by type first, so the star header (1) comes before letters (3) and profiles
     * (4).
     */
    override fun compareTo(other: RowItem): Int {
        if (type != other.type) return type - other.type
        if (index != other.index) return index - other.index
        return title.compareTo(other.title)
    }

    /**
     * isHighlighted is left out, so highlighting never changes equality or the hash.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is RowItem && type == other.type && index == other.index && title == other.title

    override fun hashCode(): Int = (type * 31 + index) * 31 + title.hashCode()

    override fun toString(): String = "RowItem($type, $title)"

    companion object {
        /** A section of [type] shown under [label]. */
        @JvmStatic
        fun create(type: Int, label: String) = RowItem(type, label)

        @JvmStatic
        fun withLabel(type: Int, label: String) = create(type, label)

        /** The letter section of [label]: its first letter or digit upper-cased, otherwise "#". */
        @JvmStatic
        fun create(label: String): RowItem {
            val first = label.trim().firstOrNull { it.isLetterOrDigit() }
            // Digits, and labels with no letter or digit, share "#": "7up" and "!!" both give "#",
            // while "apps" gives "A" with index 65.
            val letter = if (first == null || first.isDigit()) "#" else first.uppercaseChar().toString()
            return RowItem(3, letter, letter[0].code)
        }

        /** The profile section of [user]: the device owner's profile first, then the others. */
        @JvmStatic
        fun fromUser(user: UserHandle?): RowItem =
            if (user == null || user == Process.myUserHandle()) RowItem(4, "", 0)
            else RowItem(4, user.toString(), user.hashCode())
    }
}
