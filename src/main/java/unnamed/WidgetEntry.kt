package unnamed

/**
 * One row of the `widgets` table: a home-screen widget of one user and its stored size.
 */
class WidgetEntry(
    val id: Int,
    val packageName: String,
    val className: String,
    val user: Long,
    val widgetId: Int,
    val heightDp: Int,
    val percent: Int,
    val flags: Int,
    val marginStyle: Int,
    val parentId: String,
    val position: String
)
