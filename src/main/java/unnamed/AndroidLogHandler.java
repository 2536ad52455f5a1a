/*
 * Forwards java.util.logging records to Android's Log. Levels above INFO map to priority 5, INFO
 * maps to 4, and anything lower maps to 3. The tag comes from NativeLibs.loggerTags, or else from
 * the logger name cut to 23 characters. A thrown exception's stack trace is appended to the
 * message. The message is then printed line by line, each line in pieces of at most 4000
 * characters.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class AndroidLogHandler extends Handler {
    public static final AndroidLogHandler INSTANCE = new AndroidLogHandler();

    @Override // java.util.logging.Handler
    public final void close() {
    }

    @Override // java.util.logging.Handler
    public final void flush() {
    }

    @Override // java.util.logging.Handler
    public final void publish(LogRecord record) {
        record.getClass();
        CopyOnWriteArraySet configuredLoggers = NativeLibs.configuredLoggers;
        String loggerName = record.getLoggerName();
        loggerName.getClass();
        int levelValue = record.getLevel().intValue();
        Level level2 = Level.INFO;
        // For example, WARNING (900) and SEVERE (1000) give 5, INFO (800) gives 4, and FINE (500)
        // gives 3, matching Android's WARN, INFO and DEBUG priorities.
        int i = levelValue > level2.intValue() ? 5 : record.getLevel().intValue() == level2.intValue() ? 4 : 3;
        String message = record.getMessage();
        message.getClass();
        Throwable thrown = record.getThrown();
        String str = (String) NativeLibs.loggerTags.get(loggerName);
        if (Log.isLoggable(str == null ? Strings.truncate(23, loggerName) : str, i)) {
            if (thrown != null) {
                message = message + "\n" + Log.getStackTraceString(thrown);
            }
            int length = message.length();
            int i3 = 0;
            while (i3 < length) {
                int lineEnd = Strings.indexOf(message, '\n', i3, 4);
                // With no further newline, the rest of the message is the last line.
                if (lineEnd == -1) {
                    lineEnd = length;
                }
                // Walks the line in chunks of at most 4000 characters.
                while (true) {
                    int chunkEnd = Math.min(lineEnd, i3 + 4000);
                    Log.println(i, str == null ? Strings.truncate(23, loggerName) : str, message.substring(i3, chunkEnd));
                    if (chunkEnd >= lineEnd) {
                        // Adding 1 skips the newline itself. For "ab\ncd", this prints "ab", moves
                        // to index 3, prints "cd", and stops at index 6.
                        i3 = chunkEnd + 1;
                        break;
                    }
                    // A long line continues without skipping any character, so a 9000-character
                    // line prints as pieces 0–4000, 4000–8000 and 8000–9000.
                    i3 = chunkEnd;
                }
            }
        }
    }
}
