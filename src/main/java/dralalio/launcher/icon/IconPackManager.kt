/*
 * Finds installed icon packs by querying activities for each intent action listed in a
 * string-array resource, then shows dialogs to pick a global pack, to change one item's icon
 * through a pack's picker page, or to search a store when no pack exists. Custom icons are written
 * into the item's database record on the IO dispatcher, and the change notifier is flushed once
 * the coroutine returns to its launching context. The manager registers as a record listener when
 * built and clears the stored pack when an item whose package name matches it is removed.
 * Companion functions parse a pack's appfilter XML into an IconPackProvider.
 */
package dralalio.launcher.icon

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.report
import dralalio.launcher.savesystem.AppEntityFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import unnamed.CrashReporter
import unnamed.IconPickerPage
import unnamed.ItemChangeNotifier
import unnamed.ItemInfo
import com.afollestad.materialdialogs.MaterialDialog
import unnamed.RecordListener
import unnamed.CachedDevice
import unnamed.TypedMediaItem
import unnamed.StorageRecord
import dralalio.launcher.util.IconData
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import java.io.IOException

/**
 * Registers itself with the record store in init, so onItemsUpdated is delivered for as long as
 * the store keeps the listener; the per-index callbacks throw and handlesIndex returns false.
 */
class IconPackManager(private val launcher: LauncherComponent) : RecordListener {
    private val context = launcher.context
    private val repository = launcher.repository

    init {
        launcher.recordStore.addListener(this)
    }

    /**
     * Read from preferences on every access; when nothing is stored, the localized "none" string
     * is returned.
     */
    val iconPackLabel: String
        get() = launcher.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)
                ?: context.getString(R.string.icon_pack_none)

    private fun loadIconPacks(): List<IconPackInfo> {
        val items = mutableListOf<IconPackInfo>()
        val packageManager = context.packageManager
        val resolveInfos = mutableListOf<ResolveInfo>()
        // Each array entry is used as an intent action, and results for all actions are
        // concatenated, so a package answering two actions appears twice in the returned list;
        // both dialogs skip such repeats.
        val launchers = context.resources.getStringArray(R.array.icon_pack_launchers)
        for (packAction in launchers) {
            val intent = Intent(packAction)
            val list = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
            resolveInfos.addAll(list)
        }
        for (info in resolveInfos) {
            val packageName = info.activityInfo.packageName
            try {
                // The label comes from the application, not the matched activity, so repeated
                // entries for one package share the same label.
                val applicationInfo = packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
                val label = packageManager.getApplicationLabel(applicationInfo)
                // Packs whose application label is empty are left out of the list entirely.
                if (!TextUtils.isEmpty(label)) {
                    items.add(IconPackInfo(packageName, label.toString()))
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
                // Skip packages that cannot be resolved
            }
        }
        // Sorting uses plain String comparison, which is case-sensitive: "Zeta" sorts before
        // "alpha".
        items.sortWith(LabelComparator)
        return items
    }

    // Clears the icon pack when the app providing it was removed
    private fun reloadIfCustomIconChanged(changedItems: List<ItemInfo>) {
        // With no pack stored there is nothing to clear, so removals are ignored.
        val currentPack = repository.iconPackName ?: return
        val changed = changedItems.any {
            // The selected pack's package is compared against package names, so removing that
            // package clears the icon pack selection.
            it is CachedDevice && it.packageUser.packageName == currentPack
        }
        if (changed) {
            // Null package and null label reset the selection to "none".
            repository.setIconPack(launcher, null, null)
        }
    }

    /**
     * Shows the dialog for choosing an icon pack
     */
    fun showIconPackPicker(activity: Activity, launcher: LauncherComponent) {
        val allIconPacks = loadIconPacks()

        val selectedIconPack = repository.iconPackName
        // indexOfFirst yields -1 when no installed pack matches, e.g. stored "x.pack" after it was
        // uninstalled. The local still holds the old name, but no list entry can match it, so the
        // chooser preselects "none".
        if (null != selectedIconPack && -1 == allIconPacks.indexOfFirst { it.packageName == selectedIconPack }) {
            // The stored icon pack is no longer available, so it gets cleared
            RuntimeException("Selected icon pack not found!").report()
            repository.setIconPack(launcher, null, null)
        }

        // An empty list, possibly after the stale pack was just cleared, leads to the store-search
        // dialog instead.
        if (allIconPacks.isEmpty()) {
            showMissingIconPackDialog(launcher, activity)
        } else {
            showIconPackDialog(launcher, activity, allIconPacks, selectedIconPack)
        }
    }

    /**
     * Shows a list of the available icon packs for editing the icon of [item]
     */
    fun showEditIconDialog(launcher: LauncherComponent, activity: Activity, item: ItemInfo) {
        // Same stale-pack check as showIconPackPicker, but the result feeds the per-item edit
        // dialog.
        val allIconPacks = loadIconPacks()

        val selectedIconPack = repository.iconPackName
        if (null != selectedIconPack && -1 == allIconPacks.indexOfFirst { it.packageName == selectedIconPack }) {
            // The stored icon pack is no longer available, so it gets cleared
            RuntimeException("Selected icon pack not found!").report()
            repository.setIconPack(launcher, null, null)
        }

        if (allIconPacks.isEmpty()) {
            showMissingIconPackDialog(launcher, activity)
        } else {
            showEditIconDialog(launcher, activity, allIconPacks, selectedIconPack, item)
        }
    }

    /**
     * Only removals can invalidate the stored pack, so additions and updates are ignored.
     */
    override fun onItemsUpdated(items: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>) {
        if (removed.isNotEmpty()) {
            reloadIfCustomIconChanged(removed)
        }
    }

    /** Resets the custom icon of [item] */
    fun resetCustomIcon(item: ItemInfo) {
        setCustomIcon(item, null)
    }

    /** Sets the custom icon of the given item to [newIcon] */
    fun setCustomIcon(item: ItemInfo, newIcon: Drawable?) {
        // Database work runs inside withContext(Dispatchers.IO), which returns the notifier; flush
        // runs afterwards back on the launcher scope's context. An item of any other type throws
        // SwitchCaseException inside that block, outside both try blocks, so it propagates out of
        // the coroutine.
        launcher.launch {
            val notifier = withContext(Dispatchers.IO) {
                val notifier = ItemChangeNotifier(launcher)
                when (item) {
                    is CachedDevice -> {
                        val dao = launcher.saveAction.itemDao()
                        val entityFactory = AppEntityFactory(launcher)
                        val component = item.getComponentInfo().component
                        val info = launcher.appResolver.getLauncherActivity(component)
                        // When no launcher activity resolves for the component, nothing is written
                        // but the notifier is still returned and flushed.
                        if (info != null) {
                            try {
                                val entity = dao.getRecord(item.dbItem.id)
                                // A missing database record is skipped without a report; only
                                // thrown exceptions are reported.
                                if (entity != null) {
                                    entityFactory.loadIcon(info, entity, newIcon)
                                    dao.saveItem(entity)
                                    notifier.notifyChange(ItemChangeNotifier.DeviceChange(item, entity), false)
                                }
                            } catch (e: Exception) {
                                e.report()
                            }
                        }
                    }
                    is TypedMediaItem -> {
                        val dao = launcher.saveAction.itemDao()
                        val packageUser = item.packageUser
                        try {
                            val entry = dao.getRecord(item.dbItem.id)
                            if (entry != null) {
                                // A null icon produces null data, which setIcon turns into a
                                // cleared flag and an empty byte array.
                                val data = if (newIcon != null) {
                                    launcher.repository.createIconData(newIcon, packageUser.user)
                                } else {
                                    null
                                }
                                setIcon(entry, data)
                                dao.saveItem(entry)
                                notifier.notifyChange(ItemChangeNotifier.AppComponent(item, entry), false)
                            }
                        } catch (e: Exception) {
                            e.report()
                        }
                    }
                    else -> throw SwitchCaseException(item.toString())
                }
                notifier
            }
            notifier.flush()
        }
    }

    /**
     * Opens the icon picker of [iconPack] for [item]
     */
    fun setIconFromPack(item: ItemInfo, iconPack: IconPack) {
        launcher.screenStack.push(IconPickerPage(launcher, iconPack, item), true)
    }

    /**
     * Builds two index-aligned lists, labels and package names, because the selection callback
     * gets only an index. The currently selected pack moves to the front and repeated packages are
     * skipped. Example: packs [A, B, C] with B selected give [B, A, C]; a movable item then gets
     * the reset entry prepended, giving [null, B, A, C].
     */
    private fun showEditIconDialog(launcher: LauncherComponent, activity: Activity, iconPacks: List<IconPackInfo>, selected: String?, item: ItemInfo) {
        val labels = mutableListOf<CharSequence>()
        val icons = mutableListOf<String?>()
        for (i in 0 until iconPacks.size) {
            val iconPack = iconPacks[i]
            val packName = iconPack.packageName
            if (!icons.contains(packName)) {
                if (selected != null && selected == packName) {
                    icons.add(0, packName)
                    labels.add(0, iconPack.label)
                } else {
                    icons.add(packName)
                    labels.add(iconPack.label)
                }
            }
        }
        if (item.isMovable()) {
            labels.add(0, launcher.context.getString(R.string.edit_reset_icon))
            // A null package name marks the reset entry, which the callback tells apart from real
            // packs.
            icons.add(0, null)
        }

        MaterialDialog(activity).apply {
            title(R.string.app_options_edit_icon)
            listItems(
                selection = { _, index, _ ->
                    val iconPack = icons[index]
                    if (iconPack != null) {
                        // The event name records whether the chosen pack is the globally selected
                        // one or another pack.
                        launcher.analytics.logEvent(
                            if (iconPack == selected) {
                                "custom_icon_default_pack"
                            } else {
                                "custom_icon_different_pack"
                            }
                        )
                        // A fresh IconPack is created on every selection and handed to the picker
                        // page.
                        val newIconPack = IconPack(launcher.context, iconPack)
                        setIconFromPack(item, newIconPack)
                    } else {
                        resetCustomIcon(item)
                        launcher.analytics.logEvent("reset_custom_icon")
                    }
                    dismiss()
                },
                items = labels
            )
            show()
        }
    }

    /**
     * The label list carries an extra "none" entry at index 0, so label index i corresponds to
     * cachedIconPacks[i - 1]. selectedIndex is read right after adding, so it equals that shifted
     * index: packs [A, B] with B selected give labels ["none", A, B] and selectedIndex 2. With no
     * match it stays 0, which preselects "none".
     */
    private fun showIconPackDialog(launcher: LauncherComponent, activity: Activity, iconPacks: List<IconPackInfo>, selected: String?) {
        val label = mutableListOf<CharSequence>()
        val icons = mutableListOf<String>()
        val cachedIconPacks = mutableListOf<IconPackInfo>()
        var selectedIndex = 0
        label.add(launcher.context.getString(R.string.icon_pack_none))
        for (i in 0 until iconPacks.size) {
            val iconPack = iconPacks[i]
            val packName = iconPack.packageName
            if (!icons.contains(packName)) {
                icons.add(packName)
                cachedIconPacks.add(iconPack)
                label.add(iconPack.label)
                if (iconPack.packageName == selected) {
                    selectedIndex = icons.size
                }
            }
        }
        MaterialDialog(activity).apply {
            title(R.string.pref_icon_pack)
            listItemsSingleChoice(
                selection = { _, index, _ ->
                    val name: String?
                    val newIconPack: String?
                    if (index == 0) {
                        newIconPack = null
                        name = null
                    } else {
                        newIconPack = cachedIconPacks[index - 1].packageName
                        // Labels after index 0 come from IconPackInfo labels that loadIconPacks
                        // builds with toString().
                        name = label[index] as String
                    }
                    repository.setIconPack(launcher, newIconPack, name)
                },
                items = label,
                initialSelection = selectedIndex
            )
            show()
        }
    }

    /**
     * Shows the dialog for downloading icon packs from the play store.
     */
    private fun showMissingIconPackDialog(launcher: LauncherComponent, activity: Activity) {
        MaterialDialog(activity).apply {
            title(R.string.pref_icon_pack)
            message(R.string.dialog_no_icon_pack_text)
            positiveButton(R.string.dialog_no_icon_pack_positive) {
                val query = launcher.context.getString(R.string.pref_icon_pack)
                // The market scheme is tried first; if no activity handles it, the web search page
                // is opened, and if that also fails an error is reported.
                val marketUri = Uri.parse("market://search?q=$query&c=apps")
                val playStoreUri = Uri.parse("http://play.google.com/store/search?q=$query&c=apps")

                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, marketUri)
                    )
                } catch (e: ActivityNotFoundException) {
                    try {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, playStoreUri)
                        )
                    } catch (e1: ActivityNotFoundException) {
                        // Reached only when neither URI can be opened by any installed activity.
                        CrashReporter.reportError(launcher.context)
                    }
                }
            }
            negativeButton(android.R.string.cancel)
            show()
        }
    }

    /**
     * Stores [data] as the custom icon of a media entry, flagged 0x40 like an app's custom icon;
     * null clears the flag and the icon.
     */
    private fun setIcon(entry: StorageRecord, data: IconData?) {
        // Bit 0x40 of count is set when icon bytes are present and cleared otherwise, leaving the
        // other bits alone: count 0x05 becomes 0x45 on set and returns to 0x05 on clear.
        val bytes = data?.bytes
        entry.count = if (bytes != null) entry.count or 0x40 else entry.count and 0x40.inv()
        // Clearing stores an empty array and a length of 0 instead of null, so both fields are
        // always non-null after this call.
        entry.data = bytes ?: ByteArray(0)
        entry.length = data?.hash?.toLong() ?: 0
    }

    internal object LabelComparator : Comparator<IconPackInfo> {
        override fun compare(lhs: IconPackInfo, rhs: IconPackInfo): Int {
            // Case-sensitive, matching the sort order used in loadIconPacks.
            return lhs.label.compareTo(rhs.label)
        }
    }

    companion object {
        @Throws(IOException::class, XmlPullParserException::class)
        fun loadAppFilter(context: Context, packageName: String): IconPackProvider {
            // When the resource cannot be opened, the provider is still built, with an empty map,
            // null images and a scale of 1.
            val parser = openXmlResource(context, packageName, "appfilter")
            val icons = ArrayMap<String, String>()
            var background: String? = null
            var foreground: String? = null
            var mask: String? = null
            var scale = 1f
            if (parser != null) {
                while (true) {
                    // next() advances before any check, so the initial START_DOCUMENT event is
                    // never handled and the loop ends at END_DOCUMENT.
                    if (parser.next() == XmlPullParser.END_DOCUMENT) {
                        break
                    }
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    val start = parser.name ?: continue
                    // The try covers only the handling of one tag, so a bad entry, such as a scale
                    // tag with no factor or a non-numeric one, is skipped while parsing continues.
                    // Errors thrown by next() are not caught here and leave the function, as
                    // declared by @Throws.
                    try {
                        when (start) {
                            "iconback" -> background = readImageAttribute(parser)
                            "iconmask" -> mask = readImageAttribute(parser)
                            "iconupon" -> foreground = readImageAttribute(parser)
                            "item" -> {
                                val component = parser.getAttributeValue(null, "component")
                                val drawable = parser.getAttributeValue(null, "drawable")
                                // Items missing either attribute are dropped; a later item for the
                                // same component overwrites the earlier drawable.
                                if (drawable != null && component != null) {
                                    icons[component] = drawable
                                }
                            }
                            "scale" -> scale =
                                parser.getAttributeValue(null, "factor").toFloat()
                        }
                    } catch (e: Exception) {
                        // Malformed entries are skipped
                    }
                }
                (parser as? AutoCloseable)?.close()
            }
            return IconPackProvider(
                context, packageName, icons, background, foreground, mask, scale
            )
        }

        private fun readImageAttribute(parser: XmlPullParser): String? {
            // Returns the first non-null of img, img0, img1, img2 and img3, checked in that order.
            return parser.getAttributeValue(null, "img")
                    ?: parser.getAttributeValue(null, "img0")
                    ?: parser.getAttributeValue(null, "img1")
                    ?: parser.getAttributeValue(null, "img2")
                    ?: parser.getAttributeValue(null, "img3")
        }

        /**
         * Opens the given package's resource as an XmlPullParser, which the caller closes when done
         */
        fun openXmlResource(
                context: Context,
                packageName: String,
                resName: String
        ): XmlPullParser? {
            try {
                // A missing package raises NameNotFoundException, which is caught below and yields
                // null without a report.
                val res = context.packageManager.getResourcesForApplication(packageName)
                val id = res.getIdentifier(resName, "xml", packageName)
                // A compiled XML resource is preferred; an identifier of 0 means none exists, so
                // the raw asset file is parsed instead.
                if (id != 0) {
                    return context.packageManager.getXml(packageName, id, null)
                }
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                // A missing asset file throws IOException from open, which is reported before null
                // is returned.
                parser.setInput(
                    res.assets.open("$resName.xml"),
                    Xml.Encoding.UTF_8.toString()
                )
                return parser
            } catch (ignored: PackageManager.NameNotFoundException) {
            } catch (e: IOException) {
                e.report()
            } catch (e: XmlPullParserException) {
                e.report()
            }
            return null
        }
    }

    override fun onItemAdded(index: Int, item: ItemInfo) {
        // Per-index change callbacks are not supported by this listener and throw when called.
        throw UnsupportedOperationException()
    }

    override fun onItemRemoved(index: Int, item: ItemInfo) {
        throw UnsupportedOperationException()
    }

    override fun onItemsMoved(index: Int, moved: List<ItemInfo>, mapped: List<ItemInfo>) {
        throw UnsupportedOperationException()
    }

    override fun handlesIndex(index: Int): Boolean {
        // Returns false for every index.
        return false
    }

}
