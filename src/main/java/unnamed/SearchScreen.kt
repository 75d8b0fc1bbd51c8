package unnamed

import dralalio.launcher.core.LauncherComponent
import java.text.Normalizer

/**
 * Search from the toolbar (mode 5): the installed apps whose label contains the query, ignoring
 * case and odd white space, and accents when similar letters are grouped. The controller's
 * openFirstItem opens the first match; back returns home.
 */
class SearchScreen(launcher: LauncherComponent) : HomeScreenMode(launcher, 5, emptyArray()) {

    private val normalizer = LabelNormalizer(launcher)
    private var query: String = ""
    /**
     * Read once at construction, so a later change of the setting applies only to a new search
     * screen.
     */
    private val groupSimilarLetters = launcher.similarLettersSetting.groupSimilarLetters

    override val queryText: CharSequence get() = query

    override fun isSearchable(): Boolean = true

    /** The toolbar shows, with the search field over its empty title. */
    override fun getTitle(): CharSequence = ""

    fun isQueryEmpty(): Boolean = query.isEmpty()

    fun setQuery(q: String) {
        query = q
        // Each new query sets up the screen again, so the matches are computed afresh.
        initScreen()
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val key = searchKey(query)
        val repository = launcher.repository
        val matches = repository.getItemStore().getAll()
            .filter { repository.isVisible(it) && (key.isEmpty() || searchKey(it.label).contains(key)) }
            .sortedWith(ItemInfo.sortComparator(launcher))
        val rows = matches.map { AppShortcutItem(launcher, it) }
        // With no match, a single placeholder row is shown instead of an empty list.
        setItems(if (rows.isEmpty()) listOf(EmptyPlaceholderItem(launcher)) else rows)
    }

    /** Similar letters (a letter and its accented forms) compare as one when grouped. */
    private fun searchKey(text: CharSequence): String {
        val key = normalizer.searchKey(text)
        if (!groupSimilarLetters) return key
        // NFD splits an accented letter into its base letter plus combining marks, and removing
        // the Mn marks leaves the base, so "café" matches "cafe".
        return Normalizer.normalize(key, Normalizer.Form.NFD).replace(MARKS, "")
    }

    override fun onBackPressed(): Boolean {
        // Back always resets the screen and is reported as handled.
        screenManager.reset()
        return true
    }

    private companion object {
        val MARKS = Regex("\\p{Mn}+")
    }
}
