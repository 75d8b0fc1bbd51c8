package dralalio.launcher.stream

import android.app.Application
import com.sun.net.httpserver.HttpServer
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamBackendTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun tearDown() {
        server.stop(0)
        StreamBackend.baseUrl = StreamBackend.DEFAULT_BASE_URL
    }

    @Test
    fun getPostRequestIsSentAndItsResponseDecoded() {
        var sent: String? = null
        server.createContext("/stream") { exchange ->
            sent = exchange.requestBody.bufferedReader().readText()
            val body = """{"type":"get_post","status":200,"data":{"id":3,"body":"hi","type":"regular","hasVoted":false,"time":5}}"""
                .toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        StreamBackend.baseUrl = "http://127.0.0.1:${server.address.port}/stream"
        val json = Json { serializersModule = dralalio.launcher.backend.model.common.serializersModule }

        val response = runBlocking { StreamBackend.request(json, GetPostByIdRequest(3)) } as GetPostByIdResponse

        assertEquals("""{"type":"get_post","id":3}""", sent)
        assertEquals("hi", response.data!!.body)
        assertEquals(2, ClientPost(response.data!!).type)
    }
}
