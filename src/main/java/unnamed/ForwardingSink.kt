/*
 * Passes each write, flush, timeout query and close straight to a wrapped Sink; subclasses can
 * override single methods to step in before the delegate.
 */
package unnamed

import okio.Buffer
import okio.Sink
import okio.Timeout

/** A [Sink] which forwards calls to another. */
abstract class ForwardingSink(private val delegate: Sink) : Sink {

    override fun write(source: Buffer, byteCount: Long) = delegate.write(source, byteCount)

    override fun flush() = delegate.flush()

    override fun timeout(): Timeout = delegate.timeout()

    override fun close() = delegate.close()

    override fun toString() = "${javaClass.simpleName}($delegate)"
}
