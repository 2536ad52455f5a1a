/*
 * Packs several deferred jobs into one ResultProvider, chosen by kind, with target and argument
 * cast to whatever that kind needs. Kind 0 hands a stream to the connection listener, closing it
 * on IOException; kind 1 merges incoming peer settings, writes them and adjusts stream windows;
 * kind 2, queued by kind 1, passes the merged settings to the listener. Kind 4 builds a
 * FrameResult, while kind 3 and the default report a failure through postSecond. getResult returns
 * Unit for every kind except 4.
 */
package unnamed;

import kotlin.Unit;

import java.io.IOException;

public final class StreamTask implements ResultProvider {
    /**
     * Chooses the branch in getResult; 0 to 4 have their own cases and any other value takes the
     * default, which expects a FrameDispatcher target and a Throwable argument.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public StreamTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object getResult() {
        Unit unit = Unit.INSTANCE;
        int i = this.kind;
        switch (i) {
            case 0:
                Connection connection = (Connection) this.target;
                Http2Stream http2Stream = (Http2Stream) this.argument;
                try {
                    connection.listener.process(http2Stream);
                } catch (IOException e) {
                    // The listener failure is not logged.
                    try {
                        // A second IOException while closing is swallowed, so this branch still
                        // ends by returning Unit.
                        http2Stream.close(ErrorCode.PROTOCOL_ERROR, e);
                        break;
                    } catch (IOException unused) {
                        break;
                    }
                }
                break;
            case 1:
                SettingsTask settingsTask = (SettingsTask) this.target;
                SettingsTable settingsTable = (SettingsTable) this.argument;
                RegexMatcher newSettings = new RegexMatcher();
                Connection connection2 = settingsTask.connection;
                long initialWindowSize;
                Http2Stream[] streams;
                // The writer lock is taken before the connection lock and held through
                // writeSettings, so no other holder of the writer lock can write between merging
                // the settings and sending them.
                synchronized (connection2.writer) {
                    synchronized (connection2) {
                        SettingsTable settingsTable2 = connection2.peerSettings;
                        SettingsTable other = new SettingsTable();
                        int i2 = 0;
                        // Copies each of the 10 setting slots whose bit is set in presentFlags
                        // from the current peer settings; slots never set stay absent in the
                        // merged table.
                        while (i2 < 10) {
                            boolean z = true;
                            int i3 = 1 << i2;
                            if ((settingsTable2.presentFlags & i3) == 0) {
                                z = false;
                            }
                            if (z) {
                                other.setValue(i2, settingsTable2.values[i2]);
                            }
                            i2++;
                        }
                        // Values sent by the peer override the current ones
                        for (int i4 = 0; i4 < 10; i4++) {
                            if (((1 << i4) & settingsTable.presentFlags) != 0) {
                                other.setValue(i4, settingsTable.values[i4]);
                            }
                        }
                        newSettings.pattern = other;
                        // Computed in long, so the difference cannot overflow int; for example
                        // going from 65535 to 131070 gives 65535, which is later added to each
                        // snapshotted stream's windowSize.
                        initialWindowSize = (long) other.getInitialWindowSize() - settingsTable2.getInitialWindowSize();
                        long j = initialWindowSize;
                        // Streams are copied to an array only when the window size changed and
                        // streams exist, so they can be adjusted after the connection lock is
                        // released.
                        streams = j != 0 && !connection2.streams.isEmpty() ? (Http2Stream[]) connection2.streams.values().toArray(new Http2Stream[0]) : null;
                        SettingsTable consumer = (SettingsTable) newSettings.pattern;
                        connection2.peerSettings = consumer;
                        // The listener callback is queued as kind 2 with the same RegexMatcher,
                        // with no delay, after peerSettings has already been replaced and while
                        // the connection lock is still held.
                        connection2.taskQueue.schedule(new LongSupplierTask(connection2.connectionName + " onSettings", true, new StreamTask(2, connection2, newSettings)), 0L);
                    }
                    try {
                        connection2.writer.writeSettings((SettingsTable) newSettings.pattern);
                    } catch (IOException e2) {
                        ErrorCode errorCode = ErrorCode.PROTOCOL_ERROR;
                        // A failed settings write closes the whole connection, passing
                        // PROTOCOL_ERROR as both error codes.
                        connection2.close(errorCode, errorCode, e2);
                    }
                }
                if (streams != null) {
                    for (Http2Stream http2Stream2 : streams) {
                        synchronized (http2Stream2) {
                            http2Stream2.windowSize += initialWindowSize;
                            // Only a growing window wakes threads waiting on the stream; a
                            // shrinking one, which can push windowSize below zero, notifies
                            // nobody.
                            if (initialWindowSize > 0) {
                                http2Stream2.notifyAll();
                            }
                        }
                    }
                    break;
                }
                break;
            case 2:
                Connection connection3 = (Connection) this.target;
                RegexMatcher regexMatcher = (RegexMatcher) this.argument;
                connection3.listener.handle(connection3, (SettingsTable) regexMatcher.pattern);
                break;
            case 3:
                StreamClient streamClient = (StreamClient) this.target;
                Throwable th = (Throwable) this.argument;
                // The message is built but not passed on
                "Error configure stream, ".concat(String.valueOf(th.getMessage()));
                // A failure to configure the stream is reported only by calling postSecond on the
                // client's callback.
                streamClient.callback.postSecond();
                break;
            case 4:
                ChunkHeader source = (ChunkHeader) this.target;
                Packet packet = (Packet) this.argument;
                FrameResult frameResult = new FrameResult();
                frameResult.source = source;
                // Kind 4 is the only branch returning something other than Unit: a FrameResult
                // holding the header plus the packet's payload and metadata.
                frameResult.payload = packet.getPayload();
                frameResult.metadata = packet.getMetadata();
                return frameResult;
            default:
                FrameDispatcher frameDispatcher = (FrameDispatcher) this.target;
                Throwable th2 = (Throwable) this.argument;
                // The message is built but not passed on
                "Error send packet, ".concat(String.valueOf(th2.getMessage()));
                frameDispatcher.config.postSecond();
                break;
        }
        return unit;
    }
}
