// Stand-in for the stream backend, an outside server that cannot be had here. It speaks the
// backend's WebSocket messages (get_post, get_votes, vote, get_all_post_ids) on 127.0.0.1, holds
// the posts it is given and counts the votes it receives. The app is pointed at it by setting
// StreamBackend.baseUrl to [url].
package dralalio.launcher.backend

import android.util.SparseIntArray
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.GetVotesForPostRequest
import dralalio.launcher.backend.model.common.GetVotesForPostResponse
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import kotlinx.serialization.json.Json
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StreamBackendStandIn : Closeable {
    private val json = Json { serializersModule = dralalio.launcher.backend.model.common.serializersModule }
    private val posts = LinkedHashMap<Int, Post>()
    private val votes = HashMap<Int, MutableMap<Int, Int>>()
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val clients = CopyOnWriteArrayList<Socket>()

    /** Every text message received, in order. */
    val received = CopyOnWriteArrayList<String>()

    val url: String get() = "ws://127.0.0.1:${server.localPort}/stream"

    init {
        thread(isDaemon = true, name = "stream-stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                clients.add(socket)
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    /** Holds [post]; its vote options start with [counts] votes (0 where absent). */
    fun addPost(post: Post, counts: Map<Int, Int> = emptyMap()) = synchronized(this) {
        posts[post.id] = post
        votes[post.id] = post.voteOptions.orEmpty().associateTo(LinkedHashMap()) { it.id to (counts[it.id] ?: 0) }
    }

    fun votes(postId: Int): Map<Int, Int> = synchronized(this) { HashMap(votes[postId].orEmpty()) }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }

    private fun answer(request: WebSocketRequest): WebSocketResponse = synchronized(this) {
        when (request) {
            is GetPostByIdRequest -> GetPostByIdResponse(if (request.id in posts) 200 else 404, posts[request.id])
            is GetVotesForPostRequest -> GetVotesForPostResponse(if (request.id in votes) 200 else 404, request.id,
                SparseIntArray().apply { votes[request.id]?.forEach { (option, count) -> put(option, count) } })
            is VoteRequest -> {
                val counts = votes[request.id]
                if (counts == null || request.optionId !in counts) {
                    VoteResponse(404)
                } else {
                    counts[request.optionId] = counts.getValue(request.optionId) + 1
                    VoteResponse(200)
                }
            }
            is GetAllPostIdsRequest -> GetAllPostIdsResponse(200, posts.keys.toList())
        }
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                val output = socket.getOutputStream()
                if (!handshake(input, output)) return
                val message = ByteArrayOutputStream()
                while (true) {
                    val first = input.read()
                    if (first < 0) return
                    val second = input.readUnsignedByte()
                    val length = when (val l = second and 0x7f) {
                        126 -> input.readUnsignedShort().toLong()
                        127 -> input.readLong()
                        else -> l.toLong()
                    }
                    // Unmasked client frames are read as they are; RFC 6455 has the server close
                    // the connection on them.
                    val mask = if (second and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
                    val payload = ByteArray(length.toInt())
                    input.readFully(payload)
                    if (mask != null) {
                        for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                    }
                    // Unknown opcodes are skipped; RFC 6455 has the server fail the connection on
                    // them.
                    when (first and 0x0f) {
                        0x8 -> {
                            writeFrame(output, 0x8, payload)
                            return
                        }
                        0x9 -> writeFrame(output, 0xA, payload)
                        0x0, 0x1 -> {
                            message.write(payload)
                            if (first and 0x80 != 0) {
                                val text = message.toString("UTF-8")
                                message.reset()
                                received.add(text)
                                val response = answer(json.decodeFromString(WebSocketRequest.serializer(), text))
                                writeFrame(output, 0x1,
                                    json.encodeToString(WebSocketResponse.serializer(), response).toByteArray(Charsets.UTF_8))
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // The client went away.
        } finally {
            clients.remove(socket)
        }
    }

    /** Reads the HTTP upgrade request and accepts it; false when it is no WebSocket request. */
    private fun handshake(input: InputStream, output: OutputStream): Boolean {
        var key: String? = null
        while (true) {
            val line = readLine(input) ?: return false
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0 && line.substring(0, colon).trim().equals("Sec-WebSocket-Key", ignoreCase = true)) {
                key = line.substring(colon + 1).trim()
            }
        }
        if (key == null) {
            output.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            output.flush()
            return false
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.US_ASCII)))
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(Charsets.US_ASCII))
        output.flush()
        return true
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun writeFrame(output: OutputStream, opcode: Int, payload: ByteArray) = synchronized(output) {
        output.write(0x80 or opcode)
        when {
            payload.size < 126 -> output.write(payload.size)
            payload.size < 65536 -> {
                output.write(126)
                output.write(payload.size shr 8)
                output.write(payload.size and 0xff)
            }
            else -> {
                output.write(127)
                for (shift in 56 downTo 0 step 8) output.write((payload.size.toLong() shr shift).toInt() and 0xff)
            }
        }
        output.write(payload)
        output.flush()
    }
}
