/*
 * Orders WidgetPrimaryPreview items by title; other element types fail with ClassCastException.
 */
package unnamed

import java.util.Comparator

internal class SectionComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as WidgetPrimaryPreview).getTitle(), (second as WidgetPrimaryPreview).getTitle())
    }
}
