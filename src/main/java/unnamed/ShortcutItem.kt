/*
 * A popup row for one ShortcutInfo. Binding shows its short label, or the long label when there is
 * none, with an icon fetched from LauncherApps at the display density. A tap asks LauncherApps to
 * start the shortcut from the view's bounds.
 */
package unnamed

import android.content.Context
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.IntentHelper

/**
 * One app shortcut in the app-icon popup; tapping it starts the shortcut.
 */
class ShortcutItem(
    launcher: LauncherComponent,
    private val shortcut: ShortcutInfo,
    private val index: Int
) : AdapterItem(launcher, 7, IdGenerator.nextSequence()), OrderedItem {

    override fun getIndex() = index

    /**
     * Holders that are not HeaderIconViewHolder are left unbound.
     */
    override fun onBindViewHolderInternal(holder: TileAdapter.BaseTileViewHolder) {
        (holder as? HeaderIconViewHolder)?.let {
            val context = it.itemView.context
            val apps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            it.headerView.text = shortcut.shortLabel ?: shortcut.longLabel
            it.setIconDrawable(apps.getShortcutIconDrawable(shortcut, context.resources.displayMetrics.densityDpi))
        }
    }

    override fun onClick(holder: TileAdapter.BaseTileViewHolder, view: View) {
        val apps = view.context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        try {
            // Any exception from starting the shortcut is reported through CrashReporter rather
            // than thrown out of the click handler.
            apps.startShortcut(shortcut, IntentHelper.getBounds(view), null)
        } catch (e: Exception) {
            CrashReporter.reportError(view.context, e)
        }
    }

    /**
     * Rows match by shortcut id. Contents also compare the index, so a shortcut that moved in the
     * list counts as changed.
     */
    override fun isSameItem(other: AdapterItem) = other is ShortcutItem && other.shortcut.id == shortcut.id

    override fun areContentsEqual(other: AdapterItem) = isSameItem(other) && (other as ShortcutItem).index == index
}
