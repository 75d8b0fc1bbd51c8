package unnamed

/**
 * Marks the list rows that a swipe may act on (the app rows of the all apps list).
 */
class SwipeHandler {
    fun add(tile: AdapterItem): AdapterItem {
        // Marks the tile in place and returns it, so the call can be chained in a map.
        tile.swipeMode = SWIPE_APP
        return tile
    }

    companion object {
        const val SWIPE_APP = 1
    }
}
