/*
 * SSLException subtype that keeps both a message and its underlying cause.
 */
package unnamed;

import javax.net.ssl.SSLException;

public final class TlsException extends SSLException {
    public TlsException(String str, Throwable th) {
        super(str, th);
    }
}
