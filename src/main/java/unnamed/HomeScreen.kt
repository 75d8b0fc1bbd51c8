package unnamed

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.launch
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.ExpandableNotificationRow
import dralalio.launcher.util.ItemRefresher
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.PackageUserKey

/**
 * The home list (mode 0): the clock card, then the favorites, then the suggested apps that are
 * not hidden, each app followed by its notifications. Taps on an app row launch the app.
 */
class HomeScreen(launcher: LauncherComponent, adapter: TileAdapter) :
    HomeScreenMode(launcher, 0, arrayOf(1, 5)) {

    /** Ticks the clock card once a minute while the home screen is shown. */
    val clock = Clock()

    /** The onboarding prompts shown under the clock card, kept across rebuilds of the rows. */
    private val prompts = ArrayList<OnboardingPromptItem>()
    private val promptRefresher = ItemRefresher(launcher, this)

    /** The media apps, shown while headphones or a Bluetooth audio device are connected (Pro). */
    val mediaSection = MediaSectionController(launcher, this)

    override fun isPersistent(): Boolean = true

    override suspend fun updateHSIListAndScrollbarAsync() {
        val repository = launcher.repository
        // Suggestions below leave out favorites, hidden items and apps that are not visible, so no
        // app shows twice.
        val favorites = repository.favorites.items.filter { repository.isVisible(it) }
        val hidden = repository.hiddenItems.items
        val suggestions = repository.suggestions.items.filter {
            it !in favorites && it !in hidden && repository.isVisible(it)
        }
        // Room for the clock and every app row; notifications, the widget and the media rows may
        // grow it.
        val rows = ArrayList<AdapterItem>(favorites.size + suggestions.size + 1)
        // The clock card is always added first.
        rows.add(ClockDateWeatherItem(launcher, launcher.preferences.getBoolean(KEY_WIDE_GLANCE, false), 0))
        // The widget sits under the clock card, or above it when the two are swapped.
        repository.widgetHolder.widgetItem?.let {
            // Only the clock is in rows here, so index 0 puts the widget above it and 1 right
            // under it.
            rows.add(if (launcher.preferences.getBoolean(KEY_SWAP_CLOCK_WITH_WIDGET, false)) 0 else 1, WidgetAdapterItem(launcher, it as WidgetTile))
        }
        // Each app's row is followed by the rows of its notifications.
        for (item in favorites + suggestions) {
            rows.add(AppShortcutItem(launcher, item))
            // An app with no notification group gets only its own row.
            val group = launcher.notifications.getGroup(item.packageUser) ?: continue
            // Points at the app row just added, which is at rows.lastIndex.
            val app = ItemViewHolder(launcher, 0, rows.lastIndex, 1, item)
            // Their content is read once here, not on every bind.
            group.getNotifications().mapTo(rows) { it.entry.reload(); ExpandableNotificationRow(launcher, app, it) }
        }
        // Under the clock card: the prompts, the players' tiles, then the media section's apps.
        rows.addAll(rows.indexOfFirst { it is ClockDateWeatherItem } + 1, prompts + launcher.notifications.mediaItems +
            mediaSection.getMediaItems().mapNotNull { item -> mediaSection.createItemView(item)?.let { MediaSectionItem(launcher, it) } })
        setItems(rows)
        promptRefresher.refresh()
    }

    /** Shows or hides an onboarding prompt under the clock card. */
    fun setItemVisible(item: OnboardingPromptItem, visible: Boolean) {
        // Matched by index, so a new prompt replaces an older one with the same index.
        prompts.removeAll { it.getIndex() == item.getIndex() }
        if (visible) prompts.add(item)
        // The shown rows are edited too, so the prompt appears without a full rebuild.
        val rows = ArrayList<AdapterItem>(items)
        rows.removeAll { it is OnboardingPromptItem && it.getIndex() == item.getIndex() }
        // With no clock row indexOfFirst gives -1, and the prompt goes first.
        if (visible) rows.add(rows.indexOfFirst { it is ClockDateWeatherItem } + 1, item)
        setItems(rows)
    }

    /** Rebinds the app rows of the given packages (their notification marks changed). */
    override fun setPages(pages: List<*>) {
        // While inactive the list shows another mode's rows, so nothing is rebound.
        if (!isActive()) return
        items.forEachIndexed { i, row ->
            if (row is AppShortcutItem && row.itemInfo.packageUser in pages) screenManager.notifyItemChanged(i)
        }
    }

    /**
     * Switches the clock card between its narrow and its wide form, and rebuilds the list.
     */
    fun swapGlance() {
        val wide = launcher.preferences.getBoolean(KEY_WIDE_GLANCE, false)
        // apply updates memory at once, so the rebuild below reads the new value.
        launcher.preferences.edit().putBoolean(KEY_WIDE_GLANCE, !wide).apply()
        // Not stored in loadJob, so exit does not cancel this rebuild.
        launcher.launch { updateHSIListAndScrollbarAsync() }
    }

    fun updateClockCard() {
        val index = items.indexOfFirst { it is ClockDateWeatherItem }
        // Skipped when there is no clock row or another mode is shown.
        if (index >= 0 && isActive()) screenManager.notifyItemChanged(index)
    }

    fun getItemLookup(): ItemLookup = ItemLookup()

    /** The actions the home screen's prompts ask for, by number. */
    inner class ItemLookup {
        /** 0: choose the default home app (the system's chooser, through FakeActivity). */
        fun select(index: Int) {
            // Any other number throws SwitchCaseException.
            when (index) {
                0 -> KotlinUtil.openHomeSettings(launcher)
                else -> throw SwitchCaseException(index)
            }
        }
    }

    inner class Clock {
        /**
         * Main looper, so ticks touch the list on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val tick = object : Runnable {
            override fun run() {
                updateClockCard()
                val now = System.currentTimeMillis()
                // Next tick on the next whole minute: at 45.3 s past it, now % 60000 is 45300 and
                // the delay 14700 ms.
                handler.postDelayed(this, 60_000L - now % 60_000L)
            }
        }

        fun resume() {
            // Removed first so repeated resume calls never leave two tick chains.
            handler.removeCallbacks(tick)
            // Ticks at once, so the card is current without waiting for the minute.
            tick.run()
        }

        fun pause() {
            handler.removeCallbacks(tick)
        }
    }

    companion object {
        private const val KEY_WIDE_GLANCE = "dralalio.launcher.key.WIDE_GLANCE"
        private const val KEY_SWAP_CLOCK_WITH_WIDGET = "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET"
    }
}
