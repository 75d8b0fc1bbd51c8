/*
 * Builds the coroutine without interception, wraps it with the context's interceptor, then resumes
 * it with Unit so that it starts running.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume

fun <R, T> (suspend R.() -> T).startCoroutine(receiver: R, completion: Continuation<T>) {
    createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .run { resume(Unit) }
}
