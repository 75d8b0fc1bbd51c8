package unnamed

/**
 * One page of the settings list: its title (a string resource, or [titleString] when [titleRes]
 * is -1; both unset means the activity's own title) and its rows.
 */
class PreferenceScreen(
    val titleRes: Int = -1,
    val titleString: String = "",
    val rows: List<Row>
) {
    /**
     * A settings row. [key] is sent to the preference observer when it is clicked, [action] (an id
     * for the action observer) when it is not -1, [subScreen] is opened when set, and a row with
     * [switchKey] flips that boolean preference first.
     */
    class Row(
        val titleRes: Int,
        val summaryRes: Int = -1,
        val key: String? = null,
        val action: Int = -1,
        val switchKey: String? = null,
        val subScreen: PreferenceScreen? = null,
        val isCategory: Boolean = false
    )
}
