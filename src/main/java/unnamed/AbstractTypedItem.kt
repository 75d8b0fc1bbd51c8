/*
 * Gives an item a priority equal to the type number it was built with; when it has no
 * continuation, toString uses ItemToStringHelper instead of the inherited text.
 */
package unnamed

import kotlin.coroutines.Continuation

abstract class AbstractTypedItem(private val type: Int, continuation: Continuation<Any?>?) : BaseItem(continuation), Prioritized<Any?> {

    override val priority: Int get() {
        return type
    }

    override fun toString(): String {
        return if (getContinuation() == null)
            ItemToStringHelper.describe(this) else super.toString()
    }
}
