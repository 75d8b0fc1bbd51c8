package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCategory
import dralalio.launcher.icon.ResourceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches the icon names of a pack for [text] off the main thread and hands the result to the
 * picker. A query that extends the last one only narrows the last matches.
 */
class IconSearchTask(
    owner: LauncherComponent,
    picker: IconSearchPicker,
    categories: List<IconCategory>,
    lastMatches: List<IconMatch>,
    lastQuery: String?,
    text: String,
    normalizer: LabelNormalizer
) {
    class Result(val query: String, val matches: List<IconMatch>)

    init {
        /**
         * Constructing the task starts the search in the owner's scope.
         */
        owner.launch {
            val matches = withContext(Dispatchers.Default) {
                val query = normalizer.format(text)
                val candidates: List<ResourceItem> =
                    if (!lastQuery.isNullOrEmpty() && text.startsWith(lastQuery)) {
                        lastMatches.map { it.item }
                    } else {
                        // The first category ("All") holds every icon of the pack.
                        categories.firstOrNull()?.items ?: emptyList()
                    }
                candidates
                    .filter { normalizer.format(it.resourceName.replace('_', ' ')).contains(query) }
                    .map { IconMatch(owner, picker, it) }
            }
            // Carries the raw text so the picker can tell which query the matches answer.
            picker.onSearchResult(Result(text, matches))
        }
    }
}
