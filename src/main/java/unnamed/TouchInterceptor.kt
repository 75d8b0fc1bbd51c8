package unnamed

/**
 * Lets the scrollbar stop the views around the home list from taking over its gesture while it
 * is dragged.
 */
interface TouchInterceptor {
    /**
     * True while the scrollbar holds the gesture, false to let it go.
     */
    fun setInterceptEnabled(enabled: Boolean)
}
