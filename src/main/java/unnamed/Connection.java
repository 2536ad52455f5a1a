package unnamed;

import kotlin.Unit;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An HTTP/2 connection: the streams multiplexed over one socket, the settings of both peers and
 * the connection-level flow-control windows. Frames are written by writer; the tasks that run
 * later (stream resets, window updates, pings, the listener's calls) go to the connection's
 * queues.
 */
public final class Connection {
    public final String connectionName;
    public final Task listener;
    public final PushObserver pushObserver;
    public final Socket socket;
    // writer, frameWriter and out are one writer; callers use all three names.
    public final Http2Writer writer;
    public final Http2Writer frameWriter;
    public final Http2Writer out;
    // Runs the listener's onSettings calls.
    public final TaskQueue taskQueue;
    // Runs the frame writes that are scheduled for later.
    public final TaskQueue writerQueue;
    public final LinkedHashMap<Integer, Http2Stream> streams = new LinkedHashMap<>();
    // Ids of pushed streams still being cancelled; both names are the same set.
    public final Set<Integer> pendingStreams = new LinkedHashSet<>();
    public final Set<Integer> currentPushRequests = pendingStreams;
    public final SettingsTable localSettings = new SettingsTable();
    public SettingsTable peerSettings = new SettingsTable();
    // Bytes read on all streams, and how many of them were returned to the peer's window.
    public final WindowCounter readBytes = new WindowCounter(0);
    public long writeBytesTotal;
    public long writeBytesMaximum;
    public int lastGoodStreamId;
    public boolean isShutdown;

    public Connection(ConnectionBuilder builder, Socket socket, BufferedSink sink) {
        this.connectionName = builder.endpoint;
        this.listener = builder.mode;
        this.pushObserver = builder.codec;
        this.socket = socket;
        this.writer = new Http2Writer(sink);
        this.frameWriter = this.writer;
        this.out = this.writer;
        this.taskQueue = builder.owner.newQueue();
        this.writerQueue = builder.owner.newQueue();
        this.writeBytesMaximum = this.peerSettings.getInitialWindowSize();
    }

    public final synchronized Http2Stream removeStream(int streamId) {
        Http2Stream stream = this.streams.remove(streamId);
        // Wakes writers waiting in writeData for a window on this stream.
        notifyAll();
        return stream;
    }

    /**
     * Sends byteCount bytes of buffer on the stream as DATA frames, each within the connection's
     * send window and the peer's frame size. Blocks while the connection window is used up.
     */
    public final void writeData(int streamId, boolean outFinished, ByteChunkBuffer buffer, long byteCount) {
        try {
            if (byteCount == 0L) {
                this.writer.data(outFinished, streamId, buffer, 0);
                return;
            }
            while (byteCount > 0L) {
                int toWrite;
                synchronized (this) {
                    try {
                        while (this.writeBytesTotal >= this.writeBytesMaximum) {
                            // The stream may be closed while this waits.
                            if (!this.streams.containsKey(streamId)) {
                                throw new IOException("stream closed");
                            }
                            wait();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                    toWrite = (int) Math.min(byteCount, this.writeBytesMaximum - this.writeBytesTotal);
                    toWrite = Math.min(toWrite, this.writer.maxDataLength());
                    this.writeBytesTotal += toWrite;
                }
                byteCount -= toWrite;
                this.writer.data(outFinished && byteCount == 0L, streamId, buffer, toWrite);
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public final void writeSynReset(int streamId, ErrorCode errorCode) throws IOException {
        this.writer.rstStream(streamId, errorCode);
    }

    public final void writeSynResetLater(int streamId, ErrorCode errorCode) {
        this.writerQueue.schedule(new LongSupplierTask(this.connectionName + "[" + streamId + "] writeSynReset", true,
                new DataWriteTask(this, streamId, errorCode)), 0L);
    }

    /** Returns read bytes to the peer's window for streamId (0 for the whole connection), later. */
    public final void writeWindowUpdate(int streamId, long unacknowledgedBytesRead) {
        this.writerQueue.schedule(new LongSupplierTask(this.connectionName + "[" + streamId + "] windowUpdate", true, () -> {
            try {
                this.writer.windowUpdate(streamId, unacknowledgedBytesRead);
            } catch (IOException e) {
                close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e);
            }
            return Unit.INSTANCE;
        }), 0L);
    }

    /**
     * Counts bytes a stream's reader consumed against the connection window; once half the
     * initial window is unacknowledged it is given back with a WINDOW_UPDATE on stream 0.
     */
    public final synchronized void updateFlowControl(long read) {
        WindowCounter.update(this.readBytes, read, 0L, 2);
        long unacknowledged = this.readBytes.getUnacknowledged();
        if (unacknowledged >= this.localSettings.getInitialWindowSize() / 2) {
            writeWindowUpdate(0, unacknowledged);
            WindowCounter.update(this.readBytes, 0L, unacknowledged, 1);
        }
    }

    /** A stream timed out: pings the peer to learn whether the connection still works. */
    public final void sendDegradedPingLater() {
        this.writerQueue.schedule(new LongSupplierTask(this.connectionName + " ping", true, new TaggedCallable(4, this)), 0L);
    }

    /** Sends GOAWAY once; later streams are refused. */
    public final void shutdown(ErrorCode statusCode) throws IOException {
        synchronized (this.writer) {
            int lastGoodStreamId;
            synchronized (this) {
                if (this.isShutdown) {
                    return;
                }
                this.isShutdown = true;
                lastGoodStreamId = this.lastGoodStreamId;
            }
            this.writer.goAway(lastGoodStreamId, statusCode, new byte[0]);
        }
    }

    /**
     * Closes the connection: GOAWAY with connectionCode, every open stream reset with streamCode
     * and cause, then the writer, the socket and the queues. Failures on the way are ignored.
     */
    public final void close(ErrorCode connectionCode, ErrorCode streamCode, IOException cause) {
        try {
            shutdown(connectionCode);
        } catch (IOException ignored) {
        }
        Http2Stream[] streamsToClose = null;
        synchronized (this) {
            if (!this.streams.isEmpty()) {
                streamsToClose = this.streams.values().toArray(new Http2Stream[0]);
                this.streams.clear();
            }
        }
        if (streamsToClose != null) {
            for (Http2Stream stream : streamsToClose) {
                try {
                    stream.close(streamCode, cause);
                } catch (IOException ignored) {
                }
            }
        }
        try {
            this.writer.close();
        } catch (Exception ignored) {
        }
        HttpUtil.closeQuietly(this.socket);
        this.writerQueue.shutdown();
        this.taskQueue.shutdown();
    }

    public final void closeConnection(ErrorCode connectionCode, ErrorCode streamCode, IOException cause) {
        close(connectionCode, streamCode, cause);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
