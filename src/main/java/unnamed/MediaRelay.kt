package unnamed

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Relays a stream's encoded frames as FLV tags to a second destination. runLoop hands each frame
 * to TrackDispatcher: audio goes through primaryRoute, video through secondaryRoute, and each
 * packet reaches PacketCounter, which counts it and has sender write it to the destination.
 * RelayBackgroundTask turns the bytes of each second into bitrate while running is set.
 */
class MediaRelay(
    private val frames: ReceiveChannel<Frame>,
    @JvmField @Volatile var destination: OutputStream?,
) {
    @JvmField
    val primaryRoute = Route(MediaKind2.AUDIO)

    @JvmField
    val secondaryRoute = Route(MediaKind2.VIDEO)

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

    /** Sends frames until the channel is closed. */
    suspend fun runLoop() {
        val dispatch = TrackDispatcher(this)
        try {
            for (frame in frames) {
                dispatch(frame)
            }
        } finally {
            running = false
        }
    }

    /** Turns one track's frames into FLV packets: the codec header bytes, then the payload. */
    class Route(private val kind: MediaKind2) {
        suspend fun attach(frame: Frame, forwarder: PacketForwarder) {
            val data = sliceRegion(frame.buffer, frame.info)
            val header = if (kind == MediaKind2.AUDIO) {
                // AAC, 44 kHz, 16-bit, stereo; raw frame
                byteArrayOf(0xAF.toByte(), 1)
            } else {
                // AVC key or inter frame, NAL units, composition time 0
                byteArrayOf(if (frame.info.isKeyFrame) 0x17 else 0x27, 1, 0, 0, 0)
            }
            val bytes = ByteArray(header.size + data.remaining())
            header.copyInto(bytes)
            data.get(bytes, header.size, data.remaining())
            val packet = FlvPacket(bytes, frame.info.timestamp / 1000L, bytes.size, kind)
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                forwarder.handler.invoke(packet, continuation)
            }
        }
    }

    /** Writes packets as FLV tags; each call returns the bytes written. */
    class Sender {
        fun send(packet: FlvPacket, destination: OutputStream): Int = write(8, packet, destination)

        fun sendVideo(packet: FlvPacket, destination: OutputStream): Int = write(9, packet, destination)

        private fun write(type: Int, packet: FlvPacket, destination: OutputStream): Int {
            val size = packet.length
            val time = packet.timeStamp
            val tag = ByteArray(11)
            tag[0] = type.toByte()
            tag[1] = (size shr 16).toByte()
            tag[2] = (size shr 8).toByte()
            tag[3] = size.toByte()
            tag[4] = (time shr 16).toByte()
            tag[5] = (time shr 8).toByte()
            tag[6] = time.toByte()
            tag[7] = (time shr 24).toByte()
            // stream id (bytes 8..10) is always 0
            val total = size + 11
            synchronized(destination) {
                destination.write(tag)
                destination.write(packet.buffer, 0, size)
                destination.write(byteArrayOf((total shr 24).toByte(), (total shr 16).toByte(), (total shr 8).toByte(), total.toByte()))
                destination.flush()
            }
            return total + 4
        }
    }
}
