/*
 * Shows installed widget providers as one preview entry per app, grouped by package name. The
 * screen registers as a providers listener with the widget manager, and
 * updateHSIListAndScrollbarAsync rebuilds the list on the main dispatcher. In that rebuild,
 * providers are filtered, bucketed by package, and resolved to ApplicationInfo. They are then
 * sorted by title behind a header into a ScrollbarAdapter, whose items and sections go to setItems
 * and setPages. Screens are created only through open, which shows a toast instead in safe mode.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.imported.WidgetHost
import dralalio.launcher.scrollbar.ScrollbarAdapter
import dralalio.launcher.util.LauncherExclusions
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.packageNames
import dralalio.launcher.widget.WidgetManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrimaryWidgetPreviewScreen private constructor(launcher: LauncherComponent) : LauncherScreen(launcher, 14),
        WidgetHost.ProvidersListener {
    private val widgetManager: WidgetManager = launcher.widgetManager
    /**
     * Both preview height bounds are read once at construction, already converted to pixels.
     */
    val minPreviewHeight: Int
            = launcher.context.resources.getDimensionPixelSize(R.dimen.widget_preview_primary_min_height)
    val maxPreviewHeight: Int
            = launcher.context.resources.getDimensionPixelSize(R.dimen.widget_preview_primary_max_height)
    /**
     * The !! throws a NullPointerException at construction if the context returns no package
     * manager.
     */
    val packageManager: PackageManager = launcher.context.packageManager!!
    val labelNormalizer: LabelNormalizer = LabelNormalizer(launcher)

    init {
        widgetManager.register(this)
    }

    override fun onAttach() {
        super.onAttach()
        launcher.widgetManager.register(this)
    }

    override fun onDetached() {
        super.onDetached()
        launcher.widgetManager.unregister(this)
    }

    override fun onBackPressed(): Boolean {
        // Back always switches the controller to mode 2 and consumes the event.
        // The home list is shown again under it.
        launcher.screenStack.popAll()
        launcher.messages.post(2)
        return true
    }

    override fun getTitle(): CharSequence {
        // The title depends on whether the widget manager is in replace mode when asked.
        return context.getText(if (launcher.widgetManager.isReplaceMode) { R.string.pref_favorites_widget_replace } else { R.string.pref_favorites_widget })
    }

    override fun onDetailsClick() {
        launcher.messages.post(28)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val model = withContext(Dispatchers.Main) {
            val list = widgetManager.providers
            if (list.isEmpty()) {
                // An empty provider list returns early with no header added.
                return@withContext ScrollbarAdapter(launcher, 0)
            }

            // Groups providers by package. For example, providers p1 and p2 from package a and p3
            // from b give a→[p1,p2] and b→[p3], so two previews.
            val map = HashMap<String, ArrayList<AppWidgetProviderInfo>>()
            val widgets = ArrayList<WidgetPrimaryPreview>()
            val isEmui = KotlinUtil.isEmui
            for (it in list) {
                if (isExcluded(it)) continue
                // On EMUI, Huawei's own widgets and those of listed system packages are left out
                if (isEmui) {
                    val pkg = it.provider.packageName
                    if (pkg.contains("huawei", true) || packageNames.contains(pkg)) {
                        continue
                    }
                }
                val pkg = it.provider.packageName
                // The first provider seen for a package creates its list, and later ones append to
                // it.
                var o = map[pkg]
                if (o == null) {
                    o = ArrayList()
                    map[pkg] = o
                }
                o.add(it)
            }
            for (pair in map.entries) {
                var ai: ApplicationInfo? = null
                // A package that cannot be resolved is dropped silently together with all of its
                // widgets.
                try {
                    ai = packageManager.getPackageInfo(pair.key, 0).applicationInfo
                } catch (e: PackageManager.NameNotFoundException) {
                }
                if (ai != null) {
                    widgets.add(WidgetPrimaryPreview(launcher, this@PrimaryWidgetPreviewScreen, ai, pair.value))
                }
            }
            // The extra slot is for the header, which always comes before the sorted previews.
            ScrollbarAdapter(launcher, widgets.size + 1).apply {
                add(HeaderItem(this@PrimaryWidgetPreviewScreen.launcher, this@PrimaryWidgetPreviewScreen.launcher.context))
                for (it in widgets.sortedWith(SectionComparator())) {
                    add(it)
                }
            }
        }
        // An empty model is reported before the screen is updated with it.
        if (model.items.isEmpty()) CrashReporter.reportEmptyWidgets(launcher.context)
        // Items and sections are applied after withContext returns, from the model built on the
        // main dispatcher.
        setItems(model.items)
        setPages(model.sections)
    }

    companion object {
        /** The launcher's own widgets are not offered on its home screen. */
        private fun isExcluded(info: AppWidgetProviderInfo): Boolean =
            info.provider.packageName == LauncherExclusions.getLauncherComponent().packageName

        fun open(launcher: LauncherComponent) {
            val context = launcher.context
            // Widgets cannot be offered in safe mode, so a short toast replaces the screen.
            if (context.packageManager.isSafeMode) {
                Toast.makeText(context, R.string.safemode_widget_error, Toast.LENGTH_SHORT).show()
            } else {
                launcher.layoutManager.enterScreen(PrimaryWidgetPreviewScreen(launcher))
            }
        }
    }
}
