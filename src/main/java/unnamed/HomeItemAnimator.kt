package unnamed

/**
 * Adds nothing to AnimatorBase and exists so it can be subclassed.
 */
open class HomeItemAnimator : AnimatorBase()
