package unnamed

import kotlin.coroutines.Continuation

/** An item that may hold the callback its result goes to. */
abstract class BaseItem(private val continuation: Continuation<Any?>?) {
    fun getContinuation(): Continuation<Any?>? = continuation
}

object ItemToStringHelper {
    private const val FUNCTIONS_PREFIX = "kotlin.jvm.functions."

    /** Names an item by the function type it implements, e.g. "Function1<Integer, Unit>". */
    fun describe(item: Any): String {
        // Uses the first generic interface, such as kotlin.jvm.functions.Function1<...>; a class
        // with no interface falls back to its own name.
        val type = item.javaClass.genericInterfaces.firstOrNull()?.toString() ?: item.javaClass.name
        return type.removePrefix(FUNCTIONS_PREFIX)
    }
}
