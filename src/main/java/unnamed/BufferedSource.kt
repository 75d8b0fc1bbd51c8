/*
 * Declares a buffered byte source that is also a java.nio ReadableByteChannel, so a single object
 * can be read through okio's Source interface or through the NIO channel API, with a Buffer
 * exposed alongside.
 */
package unnamed

import java.io.EOFException
import okio.Buffer
import okio.ByteString
import okio.Options
import okio.Source
import java.nio.channels.ReadableByteChannel
import java.nio.charset.Charset

interface BufferedSource : Source, ReadableByteChannel {
    /**
     * This source's internal buffer.
     */
    val buffer: Buffer

    fun exhausted(): Boolean

    @Throws(EOFException::class)
    fun require(byteCount: Long)

    fun readByte(): Byte

    fun readShort(): Short

    fun readInt(): Int

    fun readLong(): Long

    fun readNumber(): Long

    fun skip(byteCount: Long)

    fun readByteString(byteCount: Long): ByteString

    fun readByteArray(byteCount: Long): ByteArray

    @Throws(EOFException::class)
    fun readUtf8(byteCount: Long): String

    @Throws(EOFException::class)
    fun readFully(dst: ByteArray)

    @Throws(EOFException::class)
    fun readFully(sink: Buffer, byteCount: Long)

    fun readString(encoding: Charset): String

    @Throws(EOFException::class)
    fun readUtf8LineStrict(): String

    fun select(options: Options): Int
}
