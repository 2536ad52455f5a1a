/*
 * Applies linger and TCP_NODELAY settings from a RetryState to a SocketChannel. It uses setOption
 * or the channel's Socket depending on SUPPORTS_STANDARD, which is computed once when the class
 * loads.
 */
package unnamed;

import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

public abstract class SocketOptions {
    public static final boolean SUPPORTS_STANDARD;

    // Falls back to the legacy Socket API when StandardSocketOptions is unavailable.
    static {
        boolean supported = false;
        try {
            Class.forName("java.net.StandardSocketOptions");
            supported = true;
        } catch (ClassNotFoundException e) {}
        SUPPORTS_STANDARD = supported;
    }

    public static final void applySocketOptions(SocketChannel channel, RetryState retry)
            throws IOException {

        // A negative value means linger is left unset.
        Integer lingerSeconds = retry.lingerSeconds >= 0 ? retry.lingerSeconds : null;

        // Zero is a valid linger value and is applied; only negatives skip it, so -1 leaves the
        // socket's default.
        if (lingerSeconds != null) {
            int seconds = lingerSeconds;
            if (SUPPORTS_STANDARD) {
                channel.setOption(StandardSocketOptions.SO_LINGER, seconds);
            } else {
                channel.socket().setSoLinger(true, seconds);
            }
        }

        // TCP_NODELAY is written on every call, true or false, following retry.enabled.
        if (SUPPORTS_STANDARD) {
            channel.setOption(
                    StandardSocketOptions.TCP_NODELAY, retry.enabled);
        } else {
            channel.socket().setTcpNoDelay(retry.enabled);
        }
    }
}
