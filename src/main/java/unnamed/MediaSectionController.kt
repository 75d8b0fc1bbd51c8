/*
 * Decides whether the media items show on the home list. They are available only when the
 * repository holds media items and the entitlements are pro. They are active only when available
 * and a wired headset or Bluetooth A2DP output is connected, or when visible is set. Entitlement
 * changes, changes to the hidden-items preference and category 1 re-check availability. Gaining
 * availability registers a broadcast receiver that tracks the outputs, and losing it unregisters
 * the receiver and clears their state. Output changes go through the property setters into
 * refreshMediaState, which tells homeScreen what was added or removed.
 */
package unnamed

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ItemRefresher
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaSectionController(
    launcher: LauncherComponent,
    homeScreen: ItemChangeListener
) : BaseSection(launcher, homeScreen), PurchaseModel.EntitlementsListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val repository = launcher.repository.itemRepository

    /** Shows the media tutorial prompt (13) on the home list. */
    private val tutorialHelper by lazy { ItemRefresher(launcher, launcher.layoutManager.homeScreen) }

    /**
     * Guards both registration calls, because unregistering a receiver that is not registered
     * makes Android throw IllegalArgumentException.
     */
    private var receiverRegistered: Boolean = false
    /**
     * True while the repository has media items and the entitlements are pro, as computed in
     * updateMediaAvailability.
     */
    private var mediaAvailable: Boolean = false
    /**
     * The last state reported to homeScreen, compared against so that unchanged states send no
     * notification.
     */
    private var mediaActive: Boolean = false

    // Changing either output state re-evaluates whether media is shown
    private var headsetPlugged: Boolean = false
        set(value) {
            // Repeated broadcasts with the same state are no-ops, so refreshMediaState runs only
            // on a real change.
            if (value != field) {
                field = value
                refreshMediaState()
            }
        }
    private var bluetoothConnected: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                refreshMediaState()
            }
        }
    /**
     * Counts as a reason to show media even when no audio output is connected.
     */
    private var visible: Boolean = false

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                AudioManager.ACTION_HEADSET_PLUG -> {
                    // The missing-extra default of -1 falls to the error branch along with any
                    // value other than 0 (unplugged) or 1 (plugged).
                    when (val state = intent.getIntExtra("state", -1)) {
                        0 -> headsetPlugged = false
                        1 -> headsetPlugged = true
                        else -> reportError(SwitchCaseException(state))
                    }
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Defaulting to STATE_ON means a missing extra never clears the flag. Turning
                    // the adapter on does not set it either, which waits for an A2DP connection
                    // broadcast.
                    if (intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.STATE_ON
                        ) == BluetoothAdapter.STATE_OFF
                    ) {
                        bluetoothConnected = false
                    }
                }
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // Connecting and disconnecting states count as not connected, just like a
                    // missing extra.
                    bluetoothConnected = intent.getIntExtra(
                        BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED
                    ) == BluetoothProfile.STATE_CONNECTED
                }
                else -> reportError(SwitchCaseException(intent.action))
            }
        }
    }

    init {
        launcher.entitlements.addListener(this, false)
        launcher.preferences.registerOnSharedPreferenceChangeListener(this)
        // Sets the initial availability, which can register the receiver at once.
        updateMediaAvailability()
    }

    fun onCategoryChanged(categoryId: Int) = when (categoryId) {
        1 -> updateMediaAvailability()
        else -> {
        }
    }

    fun startListening() {
        // Returns early if already registered or media is unavailable, so it is safe to call
        // again.
        if (receiverRegistered || !mediaAvailable) return

        val filter = IntentFilter()
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)

        // Seeds the output state from the devices connected now, so the active state is right
        // before any broadcast arrives.
        refreshAudioState()
        launcher.appContext.registerReceiver(stateReceiver, filter)
        receiverRegistered = true
    }

    fun stopListening() {
        if (!receiverRegistered) return
        launcher.appContext.unregisterReceiver(stateReceiver)
        // If either flag was true, its setter re-runs refreshMediaState. When called from
        // updateMediaAvailability, mediaAvailable is already false, so the items are removed.
        headsetPlugged = false
        bluetoothConnected = false
        receiverRegistered = false
    }

    override fun createItemView(item: TileItem): ItemViewHolder? {
        if (!mediaActive) return null
        // The tile gets the item's position in repository.mediaItems. Items not in that list, and
        // every item while inactive, get no view.
        val targetIndex = repository.mediaItems.indexOf(item)
        if (targetIndex < 0) return null
        return MusicNoteTile(launcher, targetIndex, item)
    }

    override fun onEntitlementsChanged(state: PurchaseModel.State) = updateMediaAvailability()

    override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String?) = when (key) {
        // The media apps are stored under the hidden items' key (the settings row stores nothing).
        "dralalio.launcher.key.HIDDEN_ITEMS" -> updateMediaAvailability()
        else -> {
        }
    }

    override fun getMediaItems(): List<TileItem> {
        return if (mediaActive) repository.mediaItems else listOf()
    }

    fun isMediaAvailable(): Boolean {
        return mediaAvailable
    }

    private fun refreshMediaState() {
        // Example: available, no headset, Bluetooth connected, not visible gives true.
        val newState = mediaAvailable && (headsetPlugged || bluetoothConnected || visible)
        if (mediaActive == newState) return

        mediaActive = newState
        // The tutorial is refreshed on every change to active while the preference is unset or
        // true.
        if (mediaActive && launcher.preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)) {
            tutorialHelper.updateItem(13)
        }
        // The arguments are all media items, then the added ones, then the removed ones.
        // Activation adds all and removes none, and deactivation does the reverse.
        homeScreen.onItemsChanged(
            repository.mediaItems,
            if (mediaActive) repository.mediaItems else listOf(),
            if (mediaActive) listOf() else repository.mediaItems
        )
    }

    private fun updateMediaAvailability() {
        if (!launcher.preferences.getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", false) &&
                launcher.entitlements.state.isPro) {
            // Suggest the best-ranked entry of type 10 once; the flag keeps this from running again.
            // The stored app records keep their category (10: music player) in modifiedAt and their
            // rank in version, and are read off the main thread.
            launcher.launch {
                // Only the DAO read runs on the IO dispatcher. Filtering and picking the highest
                // version run back in the launcher's scope.
                val bestDevice = withContext(Dispatchers.IO) { launcher.database.appDao().allApps() }.filter {
                    it.modifiedAt == 10L
                }.maxByOrNull {
                    it.version
                }
                // With no type-10 record nothing is added, and because the flag is still set the
                // suggestion is not retried.
                if (bestDevice != null) {
                    repository.addMediaDevice(bestDevice)
                    // Re-checks availability now that the repository may be non-empty.
                    updateMediaAvailability()
                }
            }
            // apply() updates the in-memory preferences at once, so the nested call at 214 skips
            // this block.
            launcher.preferences.edit().putBoolean(
                "dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", true
            ).apply()
        }
        val shouldBeAvailable = repository.mediaItems.isNotEmpty() &&
                launcher.entitlements.state.isPro

        if (mediaAvailable == shouldBeAvailable) return
        mediaAvailable = shouldBeAvailable
        if (shouldBeAvailable) {
            startListening()
        } else {
            stopListening()
        }
    }

    private fun refreshAudioState() {
        var headset = false
        var bluetooth = false

        // getDevices needs API 23. On older versions both outputs stay false until broadcasts
        // arrive.
        if (LauncherUtils.isApi23OrLater) {
            val am = launcher.appContext.getSystemService(Context.AUDIO_SERVICE)
            if (am != null) {
                val devices: Array<AudioDeviceInfo>? =
                    (am as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                if (devices != null) {
                    for (device in devices) {
                        when (device.type) {
                            AudioDeviceInfo.TYPE_WIRED_HEADSET -> headset = true
                            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> headset = true
                            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> bluetooth = true
                        }
                    }
                }
            }
        }

        // Assigned through the setters, so each changed value triggers its own refresh.
        headsetPlugged = headset
        bluetoothConnected = bluetooth
        // Runs even when neither output changed, so a new mediaAvailable value takes effect while
        // visible.
        if (visible) {
            refreshMediaState()
        }
    }
}
