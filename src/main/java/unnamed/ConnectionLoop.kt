/*
 * Runs one of three long-lived loops picked by an integer mode fixed at construction: a selector
 * loop for a host, a reader that turns incoming TLS records into handshake messages, or a writer
 * that sends outgoing records. The session-and-output constructor always picks mode 2, while the
 * other takes the mode directly and leaves output null, which invoke dereferences only outside
 * modes 0 and 1. invoke casts owner and argument to whatever the chosen mode needs.
 */
package unnamed

import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.channels.ProducerScope

internal class ConnectionLoop private constructor(
    private val mode: Int,
    private val owner: Any,
    private val output: BufferedReadChannel?,
) {
    constructor(session: TlsSession, output: BufferedReadChannel) : this(2, session, output)

    constructor(owner: Any, mode: Int) : this(mode, owner, null)

    // mode 0 drives a selector, mode 1 splits incoming records into handshakes,
    // mode 2 writes outgoing records, encrypting them once the cipher is active
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(argument: Any?) {
        // Any mode other than 0 or 1 goes to the record writer.
        when (mode) {
            0 -> runSelector(owner as SelectorHost)
            1 -> readHandshakes(owner as TlsSession, argument as ProducerScope<Handshake>)
            else -> writeRecords(owner as TlsSession, output!!, argument as ActorScope<TlsRecord>)
        }
    }

    private suspend fun runSelector(host: SelectorHost) {
        val selector = host.provider.openSelector()
            ?: error("openSelector() = null")
        // The selector stays set on the host only while process runs, and finally resets it to
        // null.
        host.selector = selector
        // use closes the selector after both the finally block and the interest drain below, even
        // if either one throws.
        selector.use {
            try {
                // On failure the host is closed and pending work is failed with the cause, and
                // then finally closes it again and calls failPending with null, so failPending
                // must tolerate a second call.
                host.process(host.mailbox, selector)
            } catch (cause: Throwable) {
                host.markClosed()
                host.mailbox.close()
                host.failPending(selector, cause)
            } finally {
                host.markClosed()
                host.mailbox.close()
                host.selector = null
                host.failPending(selector, null)
            }
            // interests still queued can no longer be applied
            while (true) {
                val interest = host.mailbox.removeFirstOrNull() ?: break
                host.failInterest(interest, SelectorClosedException("Failed to apply interest: selector closed"))
            }
        }
    }

    private suspend fun readHandshakes(session: TlsSession, output: ProducerScope<Handshake>) {
        while (true) {
            // Each record can carry several handshake messages, which are read back to back until
            // its packet is exhausted.
            val record = session.input.receive()
            val packet = record.packet
            if (record.type != RecordType.Handshake) {
                packet.close()
                // The record's packet is closed before throwing.
                throw IllegalStateException("TLS handshake expected, got " + record.type)
            }
            while (!packet.exhausted()) {
                val handshake = Handshake()
                handshake.type = HandshakeType.HelloRequest
                handshake.packet = BufferWriter()
                // high byte is the handshake type, the low 24 bits the body length
                val typeAndLength = packet.readInt()
                val code = typeAndLength ushr 24
                handshake.type = HandshakeType.fromCode(code)
                    ?: throw TlsException("Invalid TLS handshake type code: $code", null)
                val body = BufferWriter()
                body.writePacket(packet.readPacket(typeAndLength and 0xffffff))
                handshake.packet = body
                val type = handshake.type
                // HelloRequest messages are dropped: they are neither added to the digest nor sent
                // downstream.
                if (type == HandshakeType.HelloRequest) continue
                // Every message except Finished is re-encoded as header plus body and appended to
                // the session digest, and Finished is kept out of it.
                if (type != HandshakeType.Finished) {
                    val digest = session.digest
                    val headerType = handshake.type
                    check(headerType != HandshakeType.HelloRequest)
                    val message = BufferWriter()
                    writeHandshakeHeader(message, headerType, handshake.packet.size.toInt())
                    // An empty body yields a message that holds only the header.
                    if (handshake.packet.size > 0L) {
                        message.write(handshake.packet.copy())
                    }
                    // The digest belongs to the session and is written only while holding its
                    // lock.
                    synchronized(digest) {
                        if (!message.exhausted()) {
                            digest.write(message.copy())
                        }
                    }
                }
                output.send(handshake)
                // Finished ends the handshake phase: the record's packet is closed even if it
                // still holds bytes, and the producer returns.
                if (handshake.type == HandshakeType.Finished) {
                    packet.close()
                    return
                }
            }
        }
    }

    private suspend fun writeRecords(session: TlsSession, output: BufferedReadChannel, scope: ActorScope<TlsRecord>) {
        for (record in scope.channel) {
            try {
                // The cipher flag is read before the ChangeCipherSpec check, so that record itself
                // goes out unencrypted and only the records after it are encrypted.
                val outgoing = if (session.useCipher) session.cipher.process(record) else record
                if (record.type == RecordType.ChangeCipherSpec) {
                    session.useCipher = true
                }
                writeTlsRecord(output, outgoing)
            } catch (cause: Throwable) {
                // A failure while encrypting or writing closes the actor's channel with the cause,
                // and the writer stops.
                scope.channel.close(cause)
                return
            }
        }
    }
}
