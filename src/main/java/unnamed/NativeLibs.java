package unnamed;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The java.util.logging loggers of the HTTP client and the Android log tag of each. AppBootstrap
 * routes every one of them to AndroidLogHandler once.
 */
public final class NativeLibs {
    /** Loggers already routed; a logger is configured only the first time. */
    public static final CopyOnWriteArraySet<Logger> configuredLoggers = new CopyOnWriteArraySet<>();
    /** Logger name to log tag (at most 23 characters). */
    public static final Map<String, String> loggerTags;

    static {
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put(HttpClient.class.getName(), AppConfig.clientName);
        tags.put(Http2Logger.class.getName(), AppConfig.clientName + ".Http2");
        loggerTags = Collections.unmodifiableMap(tags);
    }

    private NativeLibs() {
    }

    /** Sends the named logger's records to logcat under tag, at the level the tag allows. */
    public static void setProperty(String loggerName, String tag) {
        Logger logger = Logger.getLogger(loggerName);
        if (configuredLoggers.add(logger)) {
            logger.setUseParentHandlers(false);
            logger.setLevel(Log.isLoggable(tag, Log.DEBUG) ? Level.FINE
                    : Log.isLoggable(tag, Log.INFO) ? Level.INFO : Level.WARNING);
            logger.addHandler(AndroidLogHandler.INSTANCE);
        }
    }
}
