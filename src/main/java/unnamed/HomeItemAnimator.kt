package unnamed

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Adds nothing to DefaultItemAnimator and exists so it can be subclassed.
 */
open class HomeItemAnimator : DefaultItemAnimator()
