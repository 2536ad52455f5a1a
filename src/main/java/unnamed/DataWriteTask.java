/*
 * Sends an HTTP/2 RST_STREAM frame for one stream, with the given error code, through the
 * connection's writer and returns Unit. If the write throws IOException, the connection is closed
 * with PROTOCOL_ERROR as both codes and the exception as cause.
 */
package unnamed;

import kotlin.Unit;

import java.io.IOException;

public final class DataWriteTask implements ResultProvider {
    public final Connection connection;
    public final int streamId;
    public final ErrorCode errorCode;

    public DataWriteTask(Connection connection, int streamId, ErrorCode errorCode) {
        this.connection = connection;
        this.streamId = streamId;
        this.errorCode = errorCode;
    }

    @Override
    public final Object getResult() {
        Connection connection = this.connection;
        int streamId = this.streamId;
        ErrorCode errorCode = this.errorCode;
        try {
            // lets the compiler accept the IOException catch below
            if (false) {
                throw (IOException) null;
            }
            connection.writer.rstStream(streamId, errorCode);
        } catch (IOException e) {
            connection.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e);
        }
        return Unit.INSTANCE;
    }
}
