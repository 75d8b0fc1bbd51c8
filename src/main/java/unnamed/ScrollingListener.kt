/*
 * Declares one callback receiving whether scrolling is under way.
 */
package unnamed

interface ScrollingListener {
    fun onScrollingChanged(scrolling: Boolean)
}
