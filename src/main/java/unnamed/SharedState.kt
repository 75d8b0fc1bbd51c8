package unnamed

/**
 * State shared by the launcher's screens.
 */
class SharedState
