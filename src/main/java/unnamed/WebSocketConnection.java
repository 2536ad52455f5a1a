/*
 * Runs one client WebSocket over an HTTP upgrade. connect copies originalRequest, adds the
 * handshake headers and executes the request on its own thread, then hands the response to an
 * AccountClient, which checks it with checkUpgrade and drives the read loop. Sends, closes and
 * pongs for received pings are queued under this object's lock. writerTask drains them one frame
 * per run on taskQueue, with pongs ahead of messages. Teardown happens in writeOneFrame after both
 * sides have closed, in finishReader when the read loop ends, or in fail; each detaches streams,
 * reader and writer under the lock and releases them outside it.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * One client WebSocket. Outgoing messages, pongs and the close frame queue up here and are written
 * one at a time by writerTask; AccountClient.onUpgradeResponse checks the upgrade, sets up the
 * writer and runs the read loop, whose frames come back through the onRead* callbacks.
 */
public final class WebSocketConnection {
    /** Queued bytes past which a send closes the socket with 1001 instead of queueing. */
    public static final long MAX_QUEUE_SIZE = 16L * 1024 * 1024;
    /** How long a sent close frame waits for the server's close before the socket is cancelled. */
    public static final long CANCEL_AFTER_CLOSE_MILLIS = 60000L;
    /**
     * checkUpgrade appends this fixed value to key before SHA-1 hashing, and the server must
     * answer with the Base64 of that digest as Sec-WebSocket-Accept.
     */
    public static final String ACCEPT_MAGIC = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public final HttpRequest originalRequest;
    /**
     * Receives onMessage, onClosing, onClosed and onFailure for this socket; every call to it is
     * made outside the lock.
     */
    public final Preconditions listener;
    /**
     * Supplies the 16 random bytes behind key; open passes a SecureRandom.
     */
    public final Random maskRandom;
    /**
     * Copied from the client in open; sendPing quotes it in its timeout message.
     */
    public final long pingIntervalMillis;
    public final long minimumDeflateSize;
    /**
     * Runs writerTask and the delayed cancel after a sent close; each teardown path shuts it down.
     */
    public final TaskQueue taskQueue;
    /** The Sec-WebSocket-Key sent with the upgrade request. */
    public final String key;

    /**
     * Set by connect and used by cancel; null until connect runs.
     */
    public ActiveCall call;
    public DeflateExtensions extensions;
    /**
     * Prefix for task names and for toString; string concatenation turns a null name into "null".
     */
    public String name;
    /** The upgraded connection's buffered source and sink (AccountClient's WebSocketStreams). */
    public FrameBuffers streams;
    /**
     * writer, reader and writerTask stay null until the upgrade is set up, and teardown sets
     * writer and reader back to null; runWriter does nothing while writerTask is null.
     */
    public FrameWriter writer;
    public FrameReader reader;
    public WriterTask writerTask;

    /**
     * Payloads of received pings that still need a pong; writeOneFrame takes from here before it
     * looks at messageQueue.
     */
    public final ArrayDeque<ByteString> pongQueue = new ArrayDeque<>();
    /** Pending Message and Close entries, in the order they were enqueued. */
    public final ArrayDeque<Object> messageQueue = new ArrayDeque<>();
    /**
     * Bytes of queued Message data not yet written. send adds them and writeOneFrame subtracts
     * them after the write; pongs and close frames are not counted.
     */
    public long queueSize;
    /**
     * Set by the first close that queues a Close; from then on send and close return false.
     */
    public boolean enqueuedClose;
    /**
     * Set once by fail. After that, send, close, writeOneFrame, sendPing and onReadPing all return
     * without acting.
     */
    public boolean failed;
    /**
     * -1 means no close frame has been read from the server; onReadClose rejects -1 as a code, so
     * the marker cannot be mistaken for one.
     */
    public int receivedCloseCode = -1;
    public String receivedCloseReason;
    public int sentPingCount;
    public int receivedPingCount;
    public int receivedPongCount;
    /**
     * True from a sendPing until the next pong is read; if it is still true at the following
     * sendPing, the socket fails.
     */
    public boolean awaitingPong;

    public WebSocketConnection(TaskQueue taskQueue, HttpRequest originalRequest, Preconditions listener, Random maskRandom, long pingIntervalMillis, long minimumDeflateSize) {
        this.taskQueue = taskQueue;
        this.originalRequest = originalRequest;
        this.listener = listener;
        this.maskRandom = maskRandom;
        this.pingIntervalMillis = pingIntervalMillis;
        this.minimumDeflateSize = minimumDeflateSize;
        // 16 random bytes encode to a 24-character Base64 key, which checkUpgrade later hashes.
        byte[] nonce = new byte[16];
        maskRandom.nextBytes(nonce);
        this.key = Base64.getEncoder().encodeToString(nonce);
    }

    /** Creates a WebSocket for request and starts connecting it; HttpClient.newWebSocket calls this. */
    public static WebSocketConnection open(HttpClient client, HttpRequest request, Preconditions listener) {
        WebSocketConnection webSocket = new WebSocketConnection(new TaskQueue(), request, listener, new SecureRandom(), client.pingIntervalMillis, client.minimumDeflateSize);
        // connect returns at once and the handshake continues on another thread, so the socket
        // returned is not yet open.
        webSocket.connect(client);
        return webSocket;
    }

    /**
     * Sends the upgrade request on a thread of its own; AccountClient.onUpgradeResponse then checks
     * the answer and runs the read loop on that thread.
     */
    public void connect(HttpClient client) {
        HttpRequest original = this.originalRequest;
        RequestBuilder builder = new RequestBuilder();
        // url, method, body and every original header are copied, and the handshake headers are
        // added after them.
        builder.url = original.url;
        builder.method = original.method;
        builder.body = original.body;
        HeaderList headers = original.headers;
        // The builder stores headers as one flat list of name, value, name, value.
        for (int i = 0; i < headers.size(); i++) {
            builder.headers.samples.add(headers.name(i));
            builder.headers.samples.add(headers.value(i));
        }
        builder.header("Upgrade", "websocket");
        builder.header("Connection", "Upgrade");
        builder.header("Sec-WebSocket-Key", this.key);
        builder.header("Sec-WebSocket-Version", "13");
        builder.header("Sec-WebSocket-Extensions", "permessage-deflate");
        HttpRequest request = new HttpRequest(builder);
        ActiveCall call = new ActiveCall(client, request, true);
        this.call = call;
        AccountClient callback = new AccountClient(1, this, request);
        // execute blocks, so it runs off the caller's thread. An IOException fails the socket with
        // no response; otherwise the callback carries on in this same thread.
        new Thread(() -> {
            HttpResponse response;
            try {
                response = call.execute();
            } catch (IOException e) {
                fail(e, null);
                return;
            }
            callback.onUpgradeResponse(call, response);
        }, "WebSocket " + request.url.redact()).start();
    }

    /**
     * A queued data frame; opcode is the value given to send, 1 for text or 2 for binary.
     */
    public static final class Message {
        public final int opcode;
        public final ByteString data;

        public Message(int opcode, ByteString data) {
            this.opcode = opcode;
            this.data = data;
        }
    }

    /**
     * A queued close frame; close has already checked code and a reason of at most 123 UTF-8 bytes
     * before it builds one.
     */
    public static final class Close {
        public final int code;
        public final String reason;

        public Close(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }
    }

    /**
     * The delayed task in writeOneFrame cuts the socket through here when the server never answers
     * our close; does nothing before connect has run.
     */
    public void cancel() {
        ActiveCall call = this.call;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Checks the 101 answer to the upgrade request and returns its exchange.
     */
    public Exchange checkUpgrade(HttpResponse response) throws IOException {
        // Each check throws ProtocolException with the expected and the actual value. A missing
        // header reads as null, and equalsIgnoreCase treats null as no match.
        if (response.code != 101) {
            throw new ProtocolException("Expected HTTP 101 response but was '" + response.code + " " + response.message + "'");
        }
        String connection = response.headers.get("Connection");
        if (!"Upgrade".equalsIgnoreCase(connection)) {
            throw new ProtocolException("Expected 'Connection' header value 'Upgrade' but was '" + connection + "'");
        }
        String upgrade = response.headers.get("Upgrade");
        if (!"websocket".equalsIgnoreCase(upgrade)) {
            throw new ProtocolException("Expected 'Upgrade' header value 'websocket' but was '" + upgrade + "'");
        }
        String accept = response.headers.get("Sec-WebSocket-Accept");
        String expected;
        try {
            // expected is Base64(SHA-1(key + ACCEPT_MAGIC)); the comparison is exact, so a missing
            // or differently encoded accept value fails.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((this.key + ACCEPT_MAGIC).getBytes(StandardCharsets.UTF_8));
            expected = Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so reaching this means the runtime is
            // broken.
            throw new AssertionError(e);
        }
        if (!expected.equals(accept)) {
            throw new ProtocolException("Expected 'Sec-WebSocket-Accept' header value '" + expected + "' but was '" + accept + "'");
        }
        if (response.exchange == null) {
            throw new ProtocolException("Web Socket exchange missing: bad interceptor?");
        }
        return response.exchange;
    }

    public boolean send(String text) {
        // Text goes out as opcode 1 carrying the string's UTF-8 bytes.
        return send(1, new ByteString(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Opcode 1 sends text, 2 binary. */
    public synchronized boolean send(int opcode, ByteString data) {
        if (this.failed || this.enqueuedClose) {
            return false;
        }
        // A full queue closes the socket rather than buffering without bound.
        if (this.queueSize + data.size() > MAX_QUEUE_SIZE) {
            // Example: with 16 MiB minus 10 bytes already queued, a 20-byte send exceeds
            // MAX_QUEUE_SIZE, so a 1001 close is queued and false is returned. Because
            // enqueuedClose is now set, later sends also return false.
            close(1001, null);
            return false;
        }
        this.queueSize += data.size();
        this.messageQueue.add(new Message(opcode, data));
        // If writerTask is not set yet, the message waits in messageQueue until the writer starts.
        runWriter();
        return true;
    }

    public boolean close() {
        return close(1000, null);
    }

    public synchronized boolean close(int code, String reason) {
        // Validation comes before the state check, so a bad code or reason throws even on a socket
        // that is already closed or failed.
        String invalid = closeCodeError(code);
        if (invalid != null) {
            throw new IllegalArgumentException(invalid);
        }
        // The limit counts UTF-8 bytes, not characters: a close payload holds the 2-byte code plus
        // the reason within 125 bytes. For example, 41 three-byte characters fit and 42 throw.
        if (reason != null && reason.getBytes(StandardCharsets.UTF_8).length > 123) {
            throw new IllegalArgumentException("reason.size() > 123: " + reason);
        }
        if (this.failed || this.enqueuedClose) {
            return false;
        }
        // Only the first call queues a Close, and it is written after every message queued before
        // it.
        this.enqueuedClose = true;
        this.messageQueue.add(new Close(code, reason));
        runWriter();
        return true;
    }

    /** Returns why code may not be sent in a close frame, or null if it may. */
    public static String closeCodeError(int code) {
        // Example: 999 and 5000 are out of range, 1005 and 2000 are reserved, while 1001, 1014 and
        // 3000 are allowed.
        if (code < 1000 || code >= 5000) {
            return "Code must be in range [1000,5000): " + code;
        }
        if ((code >= 1004 && code <= 1006) || (code >= 1015 && code <= 2999)) {
            return "Code " + code + " is reserved and may not be used.";
        }
        return null;
    }

    /** Starts the writer if it is set up; before that, queued frames wait for onUpgradeResponse. */
    public void runWriter() {
        // writerTask is read into a local once, so the null check and the schedule see the same
        // value.
        WriterTask task = this.writerTask;
        if (task != null) {
            this.taskQueue.schedule(task, 0L);
        }
    }

    /**
     * Writes the next pong, message or close frame. Returns false when nothing was left to write.
     */
    public boolean writeOneFrame() throws IOException {
        // Everything the write needs is taken under the lock, and the write runs outside it, so a
        // slow socket does not hold up send, close or the synchronized read callbacks.
        FrameWriter writer;
        ByteString pong;
        Object next = null;
        int closeCode = -1;
        String closeReason = null;
        FrameBuffers streamsToClose = null;
        FrameReader readerToClose = null;
        FrameWriter writerToClose = null;
        synchronized (this) {
            if (this.failed) {
                return false;
            }
            writer = this.writer;
            // A message or close is polled only when no pong is waiting.
            pong = this.pongQueue.poll();
            if (pong == null) {
                next = this.messageQueue.poll();
                if (next instanceof Close) {
                    // A code other than -1 means the server's close has already been read, so this
                    // frame finishes the handshake.
                    closeCode = this.receivedCloseCode;
                    closeReason = this.receivedCloseReason;
                    if (closeCode != -1) {
                        // Both sides have closed: everything is released once the frame is out.
                        streamsToClose = this.streams;
                        this.streams = null;
                        readerToClose = this.reader;
                        this.reader = null;
                        writerToClose = this.writer;
                        this.writer = null;
                        // The detached resources are released in the finally below, after the
                        // close frame has been written.
                        this.taskQueue.shutdown();
                    } else {
                        // The server gets a while to answer the close before the socket is cut.
                        this.taskQueue.schedule(new LongSupplierTask(this.name + " cancel", () -> {
                            cancel();
                            return -1L;
                        }), TimeUnit.MILLISECONDS.toNanos(CANCEL_AFTER_CLOSE_MILLIS));
                    }
                } else if (next == null) {
                    // Both queues are empty, so nothing is written and WriterTask stops rerunning.
                    return false;
                }
            }
        }
        try {
            if (pong != null) {
                writer.writePong(pong);
            } else if (next instanceof Message) {
                Message message = (Message) next;
                writer.writeMessageFrame(message.opcode, message.data);
                synchronized (this) {
                    // queueSize drops only after a successful write. If writeMessageFrame throws,
                    // the bytes stay counted and WriterTask fails the socket.
                    this.queueSize -= message.data.size();
                }
            } else {
                Close close = (Close) next;
                writer.writeClose(close.code, close.reason);
                // onClosed is sent here only when the server's close was already read; otherwise
                // finishReader is left to report it.
                if (streamsToClose != null) {
                    this.listener.onClosed(this, closeCode, closeReason);
                }
            }
            return true;
        } finally {
            // The finally releases the detached resources even when writeClose or onClosed throws.
            if (streamsToClose != null) {
                streamsToClose.cancel();
            }
            if (readerToClose != null) {
                HttpUtil.closeQuietly(readerToClose);
            }
            if (writerToClose != null) {
                HttpUtil.closeQuietly(writerToClose);
            }
        }
    }

    /** Runs every pingIntervalMillis; a ping still unanswered at the next one fails the socket. */
    public void sendPing() {
        FrameWriter writer;
        int failedPing;
        synchronized (this) {
            if (this.failed) {
                return;
            }
            writer = this.writer;
            if (writer == null) {
                return;
            }
            // Example: sentPingCount is 3 and awaitingPong is still true, so failedPing is 3 and
            // the message reports 2 successful ping/pongs.
            failedPing = this.awaitingPong ? this.sentPingCount : -1;
            this.sentPingCount++;
            // Set before the ping is written, so a fast pong cannot clear it and then be
            // overwritten.
            this.awaitingPong = true;
        }
        if (failedPing != -1) {
            fail(new SocketTimeoutException("sent ping but didn't receive pong within " + this.pingIntervalMillis + "ms (after " + (failedPing - 1) + " successful ping/pongs)"));
            return;
        }
        try {
            // Every ping goes out with an empty payload.
            writer.writePing(ByteString.EMPTY);
        } catch (IOException e) {
            fail(e);
        }
    }

    public void onReadMessage(String text) throws IOException {
        // Text and binary messages go straight to the listener on the read loop's thread.
        this.listener.onMessage(this, text);
    }

    public void onReadMessage(ByteString bytes) throws IOException {
        this.listener.onMessage(this, bytes);
    }

    public synchronized void onReadPing(ByteString payload) {
        // A ping that arrives after the close frame is queued gets no pong.
        if (this.failed || (this.enqueuedClose && this.messageQueue.isEmpty())) {
            return;
        }
        // The payload is returned unchanged in the pong, which is queued ahead of any pending
        // message.
        this.pongQueue.add(payload);
        runWriter();
        this.receivedPingCount++;
    }

    public synchronized void onReadPong(ByteString payload) {
        // Any pong clears awaitingPong, and its payload is not compared with the ping's.
        this.receivedPongCount++;
        this.awaitingPong = false;
    }

    public void onReadClose(int code, String reason) {
        // -1 marks "no close received" in receivedCloseCode, so it cannot be accepted as a code.
        if (code == -1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        synchronized (this) {
            // A second close frame from the server is rejected.
            if (this.receivedCloseCode != -1) {
                throw new IllegalStateException("already closed");
            }
            this.receivedCloseCode = code;
            this.receivedCloseReason = reason;
        }
        // onClosing is called outside the lock, after the code is recorded.
        this.listener.onClosing(this, code, reason);
    }

    /**
     * Called when the read loop ends. If our close frame has also been written, the streams are
     * released and the listener hears onClosed.
     */
    public void finishReader() {
        int code;
        String reason;
        FrameReader readerToClose;
        FrameWriter writerToClose = null;
        FrameBuffers streamsToClose = null;
        synchronized (this) {
            // The code and reason are passed as they were read, so if the server sent no close,
            // code is -1.
            code = this.receivedCloseCode;
            reason = this.receivedCloseReason;
            readerToClose = this.reader;
            this.reader = null;
            // enqueuedClose with an empty messageQueue means our Close has already been taken off
            // the queue, so the writer and streams can go too.
            if (this.enqueuedClose && this.messageQueue.isEmpty()) {
                writerToClose = this.writer;
                this.writer = null;
                streamsToClose = this.streams;
                this.streams = null;
                this.taskQueue.shutdown();
            }
        }
        try {
            // If writeOneFrame already released streams after both closes, streamsToClose is null
            // here and onClosed is not sent a second time.
            if (streamsToClose != null) {
                this.listener.onClosed(this, code, reason);
            }
        } finally {
            // The reader is always released here, whether or not the writer side is finished.
            if (readerToClose != null) {
                HttpUtil.closeQuietly(readerToClose);
            }
            if (writerToClose != null) {
                HttpUtil.closeQuietly(writerToClose);
            }
            if (streamsToClose != null) {
                streamsToClose.cancel();
            }
        }
    }

    public void fail(Exception e) {
        fail(e, null);
    }

    /** Fails the socket once: everything is released and the listener hears onFailure. */
    public void fail(Exception e, HttpResponse response) {
        FrameBuffers streamsToClose;
        FrameReader readerToClose;
        FrameWriter writerToClose;
        synchronized (this) {
            // Only the first call acts; any later call returns at once, whatever thread it comes
            // from.
            if (this.failed) {
                return;
            }
            this.failed = true;
            streamsToClose = this.streams;
            this.streams = null;
            readerToClose = this.reader;
            this.reader = null;
            writerToClose = this.writer;
            this.writer = null;
            this.taskQueue.shutdown();
        }
        try {
            // The listener hears onFailure before the resources are closed, and they are closed
            // even if the listener throws.
            this.listener.onFailure(this, e, response);
        } finally {
            if (streamsToClose != null) {
                streamsToClose.cancel();
            }
            if (readerToClose != null) {
                HttpUtil.closeQuietly(readerToClose);
            }
            if (writerToClose != null) {
                HttpUtil.closeQuietly(writerToClose);
            }
        }
    }

    @Override
    public String toString() {
        return "WebSocket(" + this.name + ")";
    }
}
