/*
 * Checks the web socket message model through the shared serializersModule. Encoding a request
 * writes its type discriminator and id. Decoding a response picks the subclass from its type and
 * reads voteData into a SparseIntArray, whose serializer must write the same JSON object back.
 */
package dralalio.launcher.backend.model.common

import android.app.Application
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The message model needs only the framework's SparseIntArray, not the launcher's start.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSocketMessageTest {

    private val json = Json { serializersModule = dralalio.launcher.backend.model.common.serializersModule }

    @Test
    fun requestCarriesItsTypeAndVoteCountsDecodeIntoSparseIntArray() {
        // The request is encoded through the base WebSocketRequest serializer, so the polymorphic
        // type field is written; it is then parsed back into a JSON object so its fields can be
        // read.
        val request = json.parseToJsonElement(
            json.encodeToString(WebSocketRequest.serializer(), GetPostByIdRequest(7))).jsonObject
        assertEquals("get_post", request["type"]!!.jsonPrimitive.content)
        assertEquals(7, request["id"]!!.jsonPrimitive.int)

        // The string keys of voteData become int keys: "1" maps to 4 and "3" maps to 9, giving two
        // entries.
        val response = json.decodeFromString(WebSocketResponse.serializer(),
            """{"type":"get_votes","status":200,"id":7,"voteData":{"1":4,"3":9}}""")
            as GetVotesForPostResponse
        assertEquals(2, response.voteData.size())
        assertEquals(4, response.voteData[1])
        assertEquals(9, response.voteData[3])
        // Re-encoding must reproduce the input text exactly, including key order and the quoted
        // keys.
        assertEquals("""{"1":4,"3":9}""",
            json.encodeToJsonElement(SparseIntArraySerializer, response.voteData).toString())
    }
}
