/*
 * Shows a rename dialog for the pending details item, then saves the label on the IO dispatcher.
 * The rename runs in the launcher component's coroutine, not the activity's, because dismissing
 * the dialog finishes the activity right away. Listeners are told through an ItemChangeNotifier,
 * which is flushed after the database work returns.
 */
package dralalio.launcher.ui

import android.app.AlertDialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.util.report
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CachedDevice
import unnamed.ItemChangeNotifier

/**
 * Renames the item of the pending details transition. An empty name resets the app's own label.
 */
class RenameItemInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launcher = LauncherApplication.obtainComponent(this)
        // Only a CachedDevice can be renamed; anything else, or no pending item, closes the
        // activity.
        val item = launcher.detailsLauncher.pending?.item as? CachedDevice
        if (item == null) {
            finish()
            return
        }

        val input = EditText(this)
        input.setText(item.title)
        // Puts the cursor after the current name.
        input.setSelection(input.text.length)
        AlertDialog.Builder(this)
            .setTitle(R.string.details_rename)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                rename(launcher, item, input.text.toString().trim())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { finish() }
            .show()
    }

    private fun rename(launcher: LauncherComponent, item: CachedDevice, label: String) {
        launcher.launch {
            // The record is read and saved off the main thread; the notifier is returned so that
            // it can be flushed back in the launch's context.
            val notifier = withContext(Dispatchers.IO) {
                val notifier = ItemChangeNotifier(launcher)
                val info = launcher.appResolver.getLauncherActivity(item.getComponentInfo().component)
                if (info != null) {
                    try {
                        val dao = launcher.saveAction.itemDao()
                        val entity = dao.getRecord(item.dbItem.id)
                        if (entity != null) {
                            // An empty trimmed label becomes null, which resets the app's own
                            // label.
                            AppEntityFactory(launcher).setLabel(info, entity, label.ifEmpty { null })
                            dao.saveItem(entity)
                            notifier.notifyChange(ItemChangeNotifier.DeviceChange(item, entity), false)
                        }
                    } catch (e: Exception) {
                        // A failure is reported and the notifier is still flushed, with no change
                        // queued.
                        e.report()
                    }
                }
                notifier
            }
            notifier.flush()
        }
    }
}
