package unnamed

/**
 * Holds work that waits for the launcher to be shown.
 */
class PendingStore
