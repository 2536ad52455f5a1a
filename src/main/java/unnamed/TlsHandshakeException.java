/*
 * SSLException subtype that carries a message together with its underlying cause.
 */
package unnamed;

import javax.net.ssl.SSLException;

public final class TlsHandshakeException extends SSLException {
    public TlsHandshakeException(String msg, Throwable th) {
        super(msg, th);
    }
}
