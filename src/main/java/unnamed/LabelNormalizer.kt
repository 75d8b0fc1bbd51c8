package unnamed

import android.os.Process
import android.os.UserHandle
import dralalio.launcher.core.AppComponent
import java.util.Locale

/**
 * Cleans app and widget labels: drops invisible characters, folds runs of white space and badges
 * labels of other profiles the way the system does.
 */
class LabelNormalizer(private val host: AppComponent) {

    fun normalize(label: CharSequence): String =
        label.toString().replace(INVISIBLE, "").replace(SPACES, " ").trim()

    fun format(label: String): String = normalize(label)

    fun format(label: CharSequence, user: UserHandle?): String {
        // Labels of the launcher's own user stay unbadged.
        val badged = if (user != null && user != Process.myUserHandle()) {
            host.appContext.packageManager.getUserBadgedLabel(label, user)
        } else label
        return normalize(badged)
    }

    /** The form search compares: normalized and lower-cased. */
    fun searchKey(label: CharSequence): String = normalize(label).lowercase(Locale.getDefault())

    companion object {
        // Zero-width characters, direction marks, line and paragraph separators and the byte order
        // mark.
        private val INVISIBLE = Regex("[\\u200B-\\u200F\\u2028-\\u202E\\uFEFF]")
        private val SPACES = Regex("\\s+")
    }
}
