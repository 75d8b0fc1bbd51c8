package unnamed

/** The element type of [TileAdapter.tiles]: every list row is an [AdapterItem]. */
typealias Tile = AdapterItem

/** Items stored by the repository are [ItemInfo]s. */
typealias TileItem = ItemInfo

/** A screen that fills the home list is a [HomeScreenMode]. */
typealias LauncherScreen = HomeScreenMode

/**
 * Both aliases name the same class, so a holder typed by one passes wherever the other is
 * expected.
 */
typealias BaseTileViewHolder = TileAdapter.BaseTileViewHolder

typealias BaseTileHolder = TileAdapter.BaseTileViewHolder

/** The custom-icon search mode (12). */
typealias SearchCustomIconsScreen = IconSearchPicker

/** The icon picker page (mode 11) that the icon pack manager pushes for an item. */
typealias SelectCustomIconScreen = IconPickerPage
