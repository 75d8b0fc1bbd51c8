/*
 * Tracks onboarding prompts by integer index. An index stays in the items list while isItemVisible
 * holds for it, and the listener is told to show the prompt only while isItemActive also holds,
 * which each item mirrors in its isHighlighted flag. refresh is the periodic entry point: it
 * re-checks tracked items through updateItems and, at most once per interval, adds newly visible
 * candidates through rebuildItems. updateItem and refreshItem re-check a single index on demand,
 * and all of these paths share the items list.
 */
package dralalio.launcher.util

import android.content.Context
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.weather.WeatherController
import unnamed.HomeHSI
import unnamed.HomeScreen
import unnamed.OnboardingPromptItem

/**
 * Keeps the list of [OnboardingPromptItem]s in sync, adding and removing them
 * and notifying the listener as their conditions change.
 */
class ItemRefresher(private val launcher: LauncherComponent, private val listener: HomeScreen) {

    /**
     * Starting at 0 makes the first refresh call take the full rebuild path, since any current
     * time exceeds 0 plus the interval.
     */
    private var lastRefreshTime = 0L
    /**
     * 6 * 60 * 60_000 = 21,600,000 ms, an Int widened to Long when added to lastRefreshTime.
     */
    private val refreshIntervalMs = 6 * 60 * 60_000 // 6 hours

    private var items: ArrayList<OnboardingPromptItem> = ArrayList(0)
    private val context = launcher.context

    private fun updateItems() {
        // Walks backwards so that removeAt(i) only shifts elements already visited.
        for (i in items.size - 1 downTo 0) {
            val item = items[i]

            val isVisible = isItemVisible(item.getIndex())
            val isHighlighted = isItemActive(item.getIndex())

            if (isVisible) {
                // The listener is called only when the highlight flips, so unchanged items cause
                // no callbacks.
                if (isHighlighted != item.isHighlighted) {
                    item.isHighlighted = isHighlighted
                    listener.setItemVisible(item, isHighlighted)
                }
            } else {
                // A hidden item is withdrawn from the listener only if it had been shown, and it
                // is dropped from tracking either way.
                if (item.isHighlighted) {
                    listener.setItemVisible(item, false)
                }
                items.removeAt(i)
            }
        }

        // Releases the backing array's capacity once nothing is tracked, and rebuildItems then
        // allocates a fresh list.
        if (items.isEmpty()) {
            items.trimToSize()
        }
    }

    private fun rebuildItems() {
        // candidate prompt indices, filtered down to the visible ones
        val visibleItems = mutableListOf(0, 1, 2, 4, 6, 9, 10, 11, 14, 15)

        // A backward walk again keeps removal indices valid, and 15 is always removed because
        // isItemVisible returns false for it.
        for (i in visibleItems.size - 1 downTo 0) {
            val isVisible = isItemVisible(visibleItems[i])
            if (!isVisible) {
                visibleItems.removeAt(i)
            }
        }

        if (items.isEmpty()) {
            items = ArrayList(visibleItems.size)

            // insert all
            visibleItems.forEach {
                val item = OnboardingPromptItem(launcher, this, it)

                val isHighlighted = isItemActive(it)
                item.isHighlighted = isHighlighted

                if (isHighlighted) {
                    listener.setItemVisible(item, true)
                }

                items.add(item)
            }

            return
        }

        // merge
        visibleItems.forEach {
            val item = OnboardingPromptItem(launcher, this, it)
            // Skips indices already tracked, as judged by OnboardingPromptItem's equality, so
            // existing items keep their highlight state.
            if (items.contains(item)) {
                return@forEach // loop continue
            }

            val isHighlighted = isItemActive(it)
            item.isHighlighted = isHighlighted

            if (isHighlighted) {
                listener.setItemVisible(item, true)
            }

            items.add(item)
        }
    }

    fun refreshItem(item: OnboardingPromptItem) {
        updateItem(item.getIndex())
    }

    fun updateItem(index: Int) {
        val isVisible = isItemVisible(index)
        // A hidden index with nothing tracked has nothing to remove, so the lookups below are
        // skipped.
        if (!isVisible && items.isEmpty()) { // broke out early
            return
        }

        val isActive = isItemActive(index)
        // -1 means the index is not tracked.
        val visibleIndex = items.indexOfFirst { it.getIndex() == index }
        if (visibleIndex != -1) {
            val item = items[visibleIndex]

            if (isVisible) {
                if (item.isHighlighted != isActive) {
                    item.isHighlighted = isActive
                    listener.setItemVisible(items[visibleIndex], isActive)
                }
            } else {
                // The item is removed first, and the listener then hears false only if the prompt
                // had been shown.
                items.removeAt(visibleIndex)
                if (item.isHighlighted) {
                    listener.setItemVisible(item, false)
                }
            }
        } else if (isVisible) {
            val item = OnboardingPromptItem(launcher, this, index)
            item.isHighlighted = isActive
            items.add(item)

            if (isActive) {
                listener.setItemVisible(item, true)
            }
        }
    }

    /**
     * Indices other than 0, 2 and 4 are always active, so once visible they are always shown.
     */
    private fun isItemActive(index: Int): Boolean {
        return when (index) {
            0 -> LauncherUtils.hasThirdPartyHome(context)
            2 -> launcher.notifications.isPermissionGranted()
            4 -> {
                val items = listener.items
                // Index 4 is shown only while the listener's items include a HomeHSI whose type is
                // 11.
                items.any { it is HomeHSI && it.type == 11 }
            }
            else -> true
        }
    }

    fun refresh() {
        val currentTime = System.currentTimeMillis()

        // A full rebuild runs at most once per refresh interval, after the tracked items are
        // re-checked; between rebuilds only tracked items are re-checked, so newly visible prompts
        // wait for the next rebuild or an explicit updateItem call.
        if (currentTime > lastRefreshTime + refreshIntervalMs) {
            // Stamped before updating, so after a rebuild at time T the next one needs a call
            // after T + 21,600,000.
            lastRefreshTime = currentTime
            updateItems()
            rebuildItems()
        } else if (!items.isEmpty()) {
            updateItems()
        }
    }

    private fun isItemVisible(index: Int): Boolean {
        return when (index) {
            0 -> !LauncherUtils.isDefaultHomeApp(context)
            1 -> {
                val notifications = launcher.notifications
                notifications.isEnabled() && !notifications.isPermissionGranted()
            }
            2 -> {
                val notifications = launcher.notifications
                notifications.isEnabled() && !notifications.isListenerConnected()
            }
            3 -> launcher.notifications.shouldShowPrompt()
            4 -> {
                launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)
                        && !launcher.repository.weather.readCachedWeather().isEmpty()
            }
            6 -> UpdateGate.isUpdateRequired(launcher.remoteConfig)
            9 -> {
                // An absent key reads as 260, which hides index 9. A stored 150 hides 9 (150 ≥
                // 138) but shows 14 (150 < 157).
                val changelogVersion = launcher.preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 260)
                (changelogVersion < 138)
            }
            10 -> launcher.entitlements.isCacheStale()
            11 -> launcher.entitlements.isCacheEmpty()
            12 -> WeatherController.isTutorialNeeded(launcher)
            13 -> {
                launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
            }
            14 -> launcher.preferences.getInt(
                "dralalio.launcher.key.CHANGELOG_VERSION_CODE", 260
            ) < 157
            15, 16 -> false
            else -> throw SwitchCaseException(index)
        }
    }

}
