package unnamed

/**
 * What the system broadcast receiver serves: the launcher's grid.
 */
interface ReceiverCallback
