/*
 * Keeps the home grid's row count, read once from the preferences when constructed; setRowCount
 * changes only the in-memory value, so save must follow for the change to persist.
 */
package unnamed

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The row count of the home page grid, kept in the preferences. */
class GridConfig(private val preferences: SharedPreferences) {

    var rowCount: Int = preferences.getInt(KEY_ROW_COUNT, DEFAULT_ROW_COUNT)
        private set

    fun setRowCount(count: Int) {
        rowCount = count
    }

    suspend fun save() {
        withContext(Dispatchers.IO) {
            // commit writes synchronously and blocks, hence the IO dispatcher.
            preferences.edit().putInt(KEY_ROW_COUNT, rowCount).commit()
        }
    }

    companion object {
        private const val KEY_ROW_COUNT = "dralalio.launcher.key.ROW_COUNT"
        private const val DEFAULT_ROW_COUNT = 5
    }
}
