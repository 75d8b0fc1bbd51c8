/*
 * Calls StreamBackend.request directly against a local StreamBackendStandIn. The request object is
 * sent as JSON over a WebSocket at baseUrl, and the reply comes back decoded as the matching
 * response type. An address with nothing listening makes request return null, and a later call
 * with a new baseUrl still succeeds, so a failure leaves no stuck connection behind.
 */
package dralalio.launcher.stream

import android.app.Application
import dralalio.launcher.backend.StreamBackendStandIn
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.Post
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamBackendTest {
    private val server = StreamBackendStandIn()
    /**
     * The common serializers module is what lets request and response types be encoded and decoded
     * polymorphically, with the "type" field seen in the received JSON.
     */
    private val json = Json { serializersModule = dralalio.launcher.backend.model.common.serializersModule }

    @After
    fun tearDown() {
        server.close()
        StreamBackend.baseUrl = StreamBackend.DEFAULT_BASE_URL
    }

    @Test
    fun getPostRequestIsSentOverTheWebSocketAndItsResponseDecoded() {
        server.addPost(Post(3, "hi", "regular", false, 5))
        StreamBackend.baseUrl = server.url

        val response = runBlocking { StreamBackend.request(json, GetPostByIdRequest(3)) } as GetPostByIdResponse

        assertEquals(listOf("""{"type":"get_post","id":3}"""), server.received)
        assertEquals("hi", response.data!!.body)
        // ClientPost maps the "regular" kind to type 2.
        assertEquals(2, ClientPost(response.data!!).type)
    }

    @Test
    fun anUnreachableBackendGivesNoResponseAndTheNextAddressIsUsedAfterIt() {
        // Binding port 0 picks a free port, and use{} closes the socket at once, so the address
        // refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        StreamBackend.baseUrl = "ws://127.0.0.1:$closedPort/stream"
        assertNull(runBlocking { StreamBackend.request(json, GetPostByIdRequest(3)) })

        server.addPost(Post(3, "hi", "regular", false, 5))
        StreamBackend.baseUrl = server.url
        val response = runBlocking { StreamBackend.request(json, GetPostByIdRequest(3)) } as GetPostByIdResponse
        assertEquals("hi", response.data!!.body)
    }
}
