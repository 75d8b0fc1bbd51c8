package unnamed

import dralalio.launcher.core.LauncherComponent

/**
 * Search from the toolbar (mode 5): the installed apps whose label contains the query, ignoring
 * case and odd white space. The controller's openFirstItem opens the first match; back returns home.
 */
class SearchScreen(launcher: LauncherComponent) : HomeScreenMode(launcher, 5, emptyArray()) {

    private val normalizer = LabelNormalizer(launcher)
    private var query: String = ""

    override val queryText: CharSequence get() = query

    override fun isSearchable(): Boolean = true

    fun isQueryEmpty(): Boolean = query.isEmpty()

    fun setQuery(q: String) {
        query = q
        initScreen()
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val key = normalizer.searchKey(query)
        val repository = launcher.repository
        val matches = repository.getItemStore().getAll()
            .filter { repository.isVisible(it) && (key.isEmpty() || normalizer.searchKey(it.label).contains(key)) }
            .sortedWith(ItemInfo.sortComparator(launcher))
        val rows = matches.map { AppShortcutItem(launcher, it) }
        setItems(if (rows.isEmpty()) listOf(EmptyPlaceholderItem(launcher)) else rows)
    }

    override fun onBackPressed(): Boolean {
        screenManager.reset()
        return true
    }
}
