/*
 * Builds and updates StorageRecord entries for launchable activities, covering label, icon,
 * attribute bits, version, timestamps, category and importance rank. createEntity is the main
 * path. It skips the launcher's own component and picks a category from the game flag or a
 * DefaultAppResolver lookup. It then packs attribute bits, computes a rank, and fills the label
 * and icon, throwing EntityException when either fails. The setters flip single bits in
 * record.count and stamp the shared utcNow. The 0x20 and 0x40 bits make the refresh paths leave
 * custom labels and icons untouched.
 */
package dralalio.launcher.savesystem

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.IconPack
import dralalio.launcher.icon.IconPackProvider
import dralalio.launcher.util.ActivityKey
import dralalio.launcher.util.AppFlagUtils
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherExclusions
import unnamed.LabelNormalizer
import unnamed.StorageRecord
import unnamed.UserFilters

/**
 * appRank gives explicit user ordering for rankImportance, and loadTime is the threshold
 * stampLoadTime compares expiry against.
 */
class AppEntityFactory(
        private val host: AppComponent,
        private val appRank: List<ActivityKey>? = null,
        private val loadTime: Long = -1,
        private val normalizer: LabelNormalizer = LabelNormalizer(host)) {

    private val pm: PackageManager = host.appContext.packageManager
    private val iconPackProvider: IconPackProvider? = host.iconLoader.loadIconPack()
    private val iconPack: IconPack? = iconPackProvider?.getIconPack(host)
    /**
     * Constructing the resolver runs all category intent queries at once, so each factory pays
     * that cost a single time.
     */
    private val defaultResolver: DefaultAppResolver = DefaultAppResolver(host.appContext, pm)
    /**
     * Passed as the last argument to every iconLoader.loadIcon call made by this factory.
     */
    private val iconCached: Boolean = host.iconLoader.useRoundIcons
    private val hiddenUsers: UserFilters.Filter = host.userCache.userFilter
    /**
     * Captured once at construction, so every record created or updated by one factory gets the
     * same timestamp.
     */
    private val utcNow: Long = System.currentTimeMillis()

    /**
     * The stamp happens whenever ensureIcon succeeds, including when a custom icon (0x40) makes it
     * skip loading entirely.
     */
    fun refreshIcon(info: LauncherActivityInfo, record: StorageRecord) {
        if (ensureIcon(info, record)) {
            stampLoadTime(record)
        }
    }

    /**
     * The ensureLabel result is ignored, so the load time is stamped even when a custom label
     * blocked the refresh.
     */
    fun refreshEntry(info: LauncherActivityInfo, record: StorageRecord) {
        ensureLabel(info, record)
        stampLoadTime(record)
    }

    private fun stampLoadTime(record: StorageRecord) {
        // Only records with expiry at or above loadTime are restamped. For example, with loadTime
        // 1000, expiry 900 stays while 1200 becomes utcNow. With the default of -1, any
        // non-negative expiry qualifies.
        if (record.expiry >= loadTime) {
            record.expiry = utcNow
        }
    }

    // Flag 0x20 marks a user-defined label
    fun setLabel(info: LauncherActivityInfo, record: StorageRecord, label: CharSequence?) {
        // The bit must be cleared before ensureLabel runs, otherwise ensureLabel would see 0x20
        // and keep the old custom text.
        if (label == null) {
            record.count = record.count and 0x20.inv()
            ensureLabel(info, record)

        } else {
            record.count = record.count or 0x20
            // tag keeps the raw text as typed, while label holds the normalized form.
            record.tag = label.toString()
            record.label = normalizer.normalize(label)
        }
    }

    fun setPinned(record: StorageRecord, pinned: Boolean) {
        // Sets or clears bit 0x100 without touching the other bits. length and expiry then both
        // move to utcNow.
        record.count = if (pinned)
            record.count or 0x100
        else
            record.count and 0x100.inv()
        record.length = utcNow
        record.expiry = utcNow
    }

    fun setLocked(record: StorageRecord, locked: Boolean) {
        // Same pattern as setPinned, using bit 0x200.
        record.count = if (locked)
            record.count or 0x200
        else
            record.count and 0x200.inv()
        record.length = utcNow
        record.expiry = utcNow
    }

    fun setHighImportance(record: StorageRecord, high: Boolean) {
        // Toggles bit 0x400 and updates only expiry, leaving length as it was.
        record.count = if (high)
            record.count or 0x400
        else
            record.count and 0x400.inv()
        record.expiry = utcNow
    }

    // Flag 0x40 marks a user-defined icon
    fun loadIcon(info: LauncherActivityInfo, record: StorageRecord, customDrawable: Drawable?): Boolean {
        // The bit is updated before loading, so it changes even if the load below fails. A later
        // ensureIcon then skips reloading whenever a custom drawable was given.
        record.count = if (customDrawable != null)
            record.count or 0x40
        else
            record.count and 0x40.inv()

        // A null result or a result without bytes returns false and leaves data and length as they
        // were.
        val iconData = host.iconLoader.loadIcon(info, iconPackProvider, iconPack, customDrawable, iconCached)
        if (iconData != null) {
            val bytes: ByteArray? = iconData.bytes
            if (bytes == null) {
                return false
            }
            record.data = bytes
            // In this path length stores the icon hash, while setPinned and setLocked write a
            // timestamp into the same field.
            record.length = iconData.hash.toLong()
            return true
        }
        return false
    }

    fun createEntity(info: LauncherActivityInfo, index: Int): StorageRecord? {
        val ai = info.applicationInfo
        val component = info.componentName

        val key = ActivityKey(info)
        val userIndex = host.userCache.userSerial(key.user)

        val isUpdSys = isUpdatedSystemApp(ai)
        // The launcher's own component yields null rather than an exception, so callers can tell
        // exclusion apart from failure.
        val isLauncher = LauncherExclusions.getLauncherComponent() == component

        if (isLauncher) {
            return null
        }

        // Category 8 is reserved for games, detected by their application flag
        val category = if (isGame(ai)) 8 else defaultResolver.indexOfCategory(component)
        // Bits: 8 updated system app, 2 external storage, 128 flagged, 2048 hidden user. They sit
        // apart from the 0x20, 0x40, 0x100, 0x200 and 0x400 bits set elsewhere in count.
        val appFlags: Int = 0 or
                (if (isUpdSys) 8 else 0) or
                (if (isOnExternalStorage(ai)) 2 else 0) or
                (if (AppFlagUtils.isFlagged(ai)) 128 else 0) or
                (if (hiddenUsers.contains(key.user)) 2048 else 0)

        // category is -1 when no resolver list contains the component, and it is stored widened to
        // Long in the last argument.
        val record = StorageRecord(
                index,
                component.packageName,
                component.className,
                userIndex,
                appFlags,
                0,
                KotlinUtil.getVersionCode(pm, component.packageName),
                info.firstInstallTime,
                utcNow,
                utcNow,
                0,
                rankImportance(key, category, isUpdSys, appRank),
                0,
                category.toLong())
        // Failure to fill label or icon aborts creation with EntityException instead of returning
        // a partial record.
        if (!ensureLabel(info, record)) {
            throw EntityException("no label")
        }
        if (!ensureIcon(info, record)) {
            throw EntityException("no icon")
        }
        return record
    }

    private fun ensureIcon(info: LauncherActivityInfo, record: StorageRecord): Boolean {
        // Loads the default icon only when no custom icon bit is set, and otherwise reports
        // success without touching data.
        if ((record.count and 0x40) != 0x40) {
            return loadIcon(info, record, null)
        }
        return true
    }

    private fun ensureLabel(info: LauncherActivityInfo, record: StorageRecord): Boolean {
        // A null system label becomes an empty string before normalizing. The method returns false
        // only when the custom label bit blocks the update.
        if ((record.count and 0x20) != 0x20) {
            val label = info.label?.toString() ?: ""
            val normalized = normalizer.normalize(label)
            record.tag = label
            record.label = normalized
            return true
        }
        return false
    }

    /**
     * Maps a component to a category index by querying, at construction, which activities handle
     * each of 19 intents, indices 0 through 18.
     */
    class DefaultAppResolver(ctx: Context, private val pm: PackageManager) {

        private val categories: MutableList<List<ComponentName>> = ArrayList(19)

        init {
            for (i in 0..18) {
                // Any exception from one category's query leaves that slot empty, so the remaining
                // indices keep their positions.
                val components: List<ComponentName> = try {
                    resolveCategory(ctx, i)
                } catch (e: Exception) {
                    emptyList()
                }
                categories.add(components)
            }
        }

        fun indexOfCategory(name: ComponentName): Int {
            // The first matching list wins, so a component that handles both the browser (0) and
            // dialer (9) intents gets 0.
            val index = categories.indexOfFirst { it.contains(name) }
            return if (index >= 0) index else -1
        }

        private fun resolveCategory(ctx: Context, category: Int): List<ComponentName> {
            // Index 8 is always empty because games are detected by their application flag in
            // createEntity instead.
            return when (category) {
                -1,
                8 -> emptyList()

                0 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_BROWSER))
                1 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_GALLERY))
                2 -> queryActivities(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
                3 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_MESSAGING))
                4 -> queryActivities(Intent(AlarmClock.ACTION_SHOW_ALARMS))
                5 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_EMAIL))
                6 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_HOME))
                7 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_CALENDAR))
                9 -> queryActivities(Intent(Intent.ACTION_DIAL))
                10 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_MUSIC))

                11 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_MARKET))
                12 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_MAPS))
                13 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_CALCULATOR))
                14 -> queryActivities(mainIntentForCategory(Intent.CATEGORY_APP_CONTACTS))
                15 -> queryActivities(Intent("com.google.android.gms.actions.CREATE_NOTE"))
                16 -> queryActivities(Intent(Settings.ACTION_SETTINGS))
                17 -> queryActivities(Intent(Intent.ACTION_SET_WALLPAPER))
                18 -> {
                    // Each string in the resource array is used as an intent action, and the
                    // matches are concatenated, so duplicates are possible.
                    val actions = ctx.resources.getStringArray(R.array.icon_pack_launchers).toList()
                    val intents = actions.map { Intent(it) }
                    queryAllActivities(intents)
                }

                else -> emptyList()
            }
        }

        private fun queryActivities(intent: Intent): List<ComponentName> {
            // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT. A null
            // list or an entry without activityInfo contributes nothing.
            val all = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            return all?.mapNotNull { info -> info?.activityInfo?.let { ComponentName(it.packageName, it.name) } } ?: emptyList()
        }

        private fun queryAllActivities(intents: List<Intent>): List<ComponentName> {
            val list = mutableListOf<ComponentName>()
            intents.forEach { list += queryActivities(it) }
            return list
        }
    }

    companion object {

        fun mainIntentForCategory(category: String?): Intent {
            // Builds an ACTION_MAIN intent carrying the given category, used by most resolver
            // slots.
            return Intent(Intent.ACTION_MAIN).addCategory(category)
        }

        // Browser, gallery, camera, messaging, dialer, market, contacts, settings
        private val highImportanceAppTypes: Array<Int>
                by lazy {
                    arrayOf(0, 1, 2, 3, 9, 11, 14, 16)
                }

        private val highImportancePackageNames: Array<String>
                by lazy {
                    arrayOf(
                            "com.google.android.apps.photos",
                            "com.google.android.apps.maps",
                            "com.google.android.gm",
                            "com.google.android.deskclock",
                            "com.whatsapp",
                            "com.facebook.orca",
                            "com.google.android.youtube",
                            "com.spotify.music",
                            "com.instagram.android",
                            "com.snapchat.android",
                            "com.viber.voip",
                            "com.twitter.android",
                            "com.google.android.music",
                            "com.google.android.calendar",
                            "com.netflix.mediaclient",
                            "bbc.iplayer.android")
                }

        // Home, wallpaper, icon packs
        private val lowImportanceAppTypes: Array<Int>
                by lazy {
                    arrayOf(6, 17, 18)
                }

        private fun isUpdatedSystemApp(ai: ApplicationInfo): Boolean {
            // Both flags are required: the app must be a system app that has also received an
            // update.
            return (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP && (ai.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
        }

        private fun isGame(ai: ApplicationInfo): Boolean {
            return (ai.flags and ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME
        }

        private fun isOnExternalStorage(ai: ApplicationInfo): Boolean {
            return (ai.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE
        }

        // Explicit ranks start at 3, above the built-in importance levels 0 to 2
        private fun rankImportance(component:ActivityKey, category:Int, updated:Boolean, userRank:List<ActivityKey>?): Int {
            // A user rank overrides everything else. Position 0 gives 3 and position 4 gives 7, so
            // explicit entries always outrank the built-in levels 0 to 2.
            if (userRank != null) {
                val index = userRank.indexOf(component)
                if (index >= 0) {
                    return index + 3
                }
            }
            // High importance wins over low. For a component not in userRank, a listed package or
            // category 0 gives 2, category 17 gives 0, and category -1 gives 1 for an updated
            // system app and 0 otherwise.
            val highPriority = highImportancePackageNames.contains(component.packageName)
                    || (category != -1 && highImportanceAppTypes.contains(category))
            val lowPriority = !highPriority && category != -1 &&
                    lowImportanceAppTypes.contains(category)

            if (highPriority) {
                return 2
            }
            if (lowPriority) {
                return 0
            }
            return if (updated) 1 else 0
        }
    }
}
