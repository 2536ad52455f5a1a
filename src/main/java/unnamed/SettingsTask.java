package unnamed;

/**
 * The HTTP/2 connection's reader side for a peer SETTINGS frame: StreamTask kind 1 merges the
 * peer's table into the connection, acknowledges it and resizes the stream windows.
 */
public final class SettingsTask {
    public final Connection connection;

    public SettingsTask(Connection connection) {
        this.connection = connection;
    }
}
