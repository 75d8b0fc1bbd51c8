/*
 * Runs Json decoding and encoding on Dispatchers.Default, so the work does not hold the calling
 * coroutine's own thread.
 */
package dralalio.launcher.backend.model.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

suspend fun <T> Json.parseAsync(serializer: SerializationStrategy<T>, string: String) =
    withContext(Dispatchers.Default) {
        // The cast succeeds only if the given strategy can also deserialize, as a KSerializer can.
        return@withContext decodeFromString(serializer as DeserializationStrategy<T>, string)
    }

suspend fun <T> Json.stringifyAsync(serializer: SerializationStrategy<T>, value: T) =
    withContext(Dispatchers.Default) {
        return@withContext encodeToString(serializer, value)
    }
