package unnamed

import java.util.Comparator

internal class SectionComparator<T> : Comparator<T> {
    /**
     * Both items must be WidgetPrimaryPreview. A null title sorts first.
     */
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as WidgetPrimaryPreview).getTitle(), (p1 as WidgetPrimaryPreview).getTitle())
    }
}
