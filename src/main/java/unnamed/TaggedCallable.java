/*
 * Wraps one of several small actions behind ResultProvider. The type chosen at construction
 * selects the action, and payload is cast to the object that action needs. getResult runs the
 * action and returns its value, or Unit for actions that only close or write. Checked exceptions
 * escape unchanged through rethrow.
 */
package unnamed;

import java.util.Collections;

import kotlin.Unit;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class TaggedCallable implements ResultProvider {

    /**
     * 0 takes a frame, 1 closes a render session, 2 fetches a list, 3 returns the payload list, 4
     * writes a frame, 5 and 6 close quietly, and any other value closes a WebSocketConnection.
     */
    public final int type;
    public final Object payload;

    public TaggedCallable(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final Object getResult() {
        try {
            Unit unit = Unit.INSTANCE;
            switch (this.type) {
                case 0: {
                    // take blocks until a frame is queued. An interruption surfaces as
                    // InterruptedException through rethrow.
                    Object frame = ((FrameDispatcher) this.payload).queues.take();
                    frame.getClass();
                    return (Frame) frame;
                }
                case 1:
                    ((RenderSession) this.payload).close();
                    return unit;
                case 2: {
                    ResultProvider source = (ResultProvider) this.payload;
                    List list;
                    try {
                        // getResult may throw the peer exception without declaring it
                        if (false) {
                            throw (SSLPeerUnverifiedException) null;
                        }
                        // A peer-verification failure yields an empty list, while any other
                        // exception propagates.
                        list = (List) source.getResult();
                    } catch (SSLPeerUnverifiedException e) {
                        list = Collections.EMPTY_LIST;
                    }
                    return list;
                }
                case 3:
                    return (List) this.payload;
                case 4: {
                    Connection connection = (Connection) this.payload;
                    connection.getClass();
                    try {
                        // A write failure closes the connection, with PROTOCOL_ERROR as both error
                        // codes and the IOException as the cause.
                        connection.frameWriter.writeFrame(2, 0, false);
                    } catch (IOException e) {
                        ErrorCode code = ErrorCode.PROTOCOL_ERROR;
                        connection.closeConnection(code, code, e);
                    }
                    return unit;
                }
                case 5:
                    HttpUtil.closeQuietly((Closeable) this.payload);
                    return unit;
                case 6:
                    // Closes the matcher's pattern field, which must be Closeable, or the cast
                    // throws.
                    HttpUtil.closeQuietly((Closeable) ((RegexMatcher) this.payload).pattern);
                    return unit;
                default:
                    ((WebSocketConnection) this.payload).close();
                    return unit;
            }
        } catch (Throwable thrown) {
            // Rethrows checked and unchecked throwables unchanged without declaring them.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable pass as unchecked. The return type lets
     * callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
