package unnamed

import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking

/**
 * The send side of a StreamClient. Each frame its FrameDispatcher takes goes to TrackDispatcher:
 * audio through primaryRoute, video through secondaryRoute, which turn it into the client's FLV
 * packets; each packet reaches PacketCounter, which counts it and has sender write it to the
 * destination as an RTMP audio or video message. runLoop is the dispatcher's loop;
 * RelayBackgroundTask turns the bytes of each second into bitrate while running is set.
 */
class MediaRelay(
    private val client: StreamClient,
) {
    @JvmField
    @Volatile
    var destination: StreamClient? = client

    @JvmField
    val primaryRoute = Route(AudioVideoKind.AUDIO, client)

    @JvmField
    val secondaryRoute = Route(AudioVideoKind.VIDEO, client)

    @JvmField
    val sender = Sender()

    @JvmField
    val bytesSent = AtomicLong()

    @JvmField
    val totalBytesSent = AtomicLong()

    @JvmField
    val otherPackets = AtomicLong()

    @JvmField
    val videoPackets = AtomicLong()

    @JvmField
    var verbose = false

    // Set from the start, so the bitrate task launched just before runLoop does not stop at once.
    @JvmField
    @Volatile
    var running = true

    @JvmField
    @Volatile
    var bitrate = 0L

    /** Sends frames until the client's dispatcher stops. */
    suspend fun runLoop() {
        try {
            client.dispatcher.runLoop()
        } finally {
            running = false
        }
    }

    /** Sends one frame, on the dispatcher's thread; a failed send throws. */
    fun send(frame: Frame) {
        runBlocking { TrackDispatcher(this@MediaRelay)(frame) }
    }

    /** Turns one track's frames into the client's FLV packets (a sequence header first). */
    class Route(private val kind: AudioVideoKind, private val client: StreamClient) {
        suspend fun attach(frame: Frame, forwarder: PacketForwarder) {
            val data = sliceRegion(frame.buffer, frame.info)
            val packets = if (kind == AudioVideoKind.AUDIO) client.audioPackets(data, frame.info) else client.videoPackets(data, frame.info)
            for (packet in packets) {
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                    forwarder.handler.invoke(packet, continuation)
                }
            }
        }
    }

    /** Writes packets as RTMP audio and video messages; each call returns the bytes of the message. */
    class Sender {
        fun send(packet: FlvPacket, destination: StreamClient): Int = destination.sendPacket(packet)

        fun sendVideo(packet: FlvPacket, destination: StreamClient): Int = destination.sendPacket(packet)
    }
}
