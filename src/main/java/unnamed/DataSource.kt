package unnamed

/**
 * The list's shared state: whether it is scrolling, and the selection of the screen that selects
 * items, which it hands to the screens listening.
 */
class DataSource(private val jobs: JobRunner) : ScrollingListener {

    private val listeners = mutableListOf<SelectItemInfoScreen>()

    /**
     * Changed only by the scrolling callback.
     */
    var isScrolling = false
        private set

    override fun onScrollingChanged(scrolling: Boolean) {
        isScrolling = scrolling
    }

    fun addListener(screen: HomeScreenMode) {
        // Only select screens are kept, each at most once.
        if (screen is SelectItemInfoScreen && screen !in listeners) listeners.add(screen)
    }

    /** The selecting screen takes its new selection, as do the screens listening. */
    fun onSelectionChanged(screen: SelectableItem) {
        // The selecting screen is told too when it is a select screen; distinct keeps it from
        // being told twice.
        val selected = screen.getItems()
        (listeners + listOfNotNull(screen as? SelectItemInfoScreen)).distinct().forEach { it.setSelectedItems(selected) }
    }
}
