/*
 * Base for handlers of one Http2Stream: subclasses implement process, handle ignores the
 * connection, and defaultInstance holds one RefusedStreamHandler.
 */
package unnamed;

import java.io.IOException;

public abstract class Task {
    public abstract void process(Http2Stream stream) throws IOException;

    public void handle(Connection connection, SettingsTable settingsTable) {
        // only rejects a null settings table
        settingsTable.getClass();
    }
    public static final RefusedStreamHandler defaultInstance = new RefusedStreamHandler();
}
