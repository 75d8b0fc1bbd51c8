package unnamed

/** An event a [CancellableTask] receives while it runs. */
interface ProgressEvent

/** The state of a [CancellableTask] at one moment. */
interface Snapshot
