/*
 * Maps each protocol version to its identifier. get turns an identifier back into a constant, and
 * toString gives the identifier out.
 */
package unnamed;

import java.io.IOException;

/**
 * An HTTP protocol version, named as ALPN and the status line name it.
 */
public enum HttpProtocol {
    HTTP_1_0("http/1.0"),
    HTTP_1_1("http/1.1"),
    HTTP_2("h2"),
    H2_PRIOR_KNOWLEDGE("h2_prior_knowledge");

    public final String protocol;

    HttpProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Scans every constant. An unknown id such as "h3", or null, throws IOException.
     */
    public static HttpProtocol get(String protocol) throws IOException {
        for (HttpProtocol value : values()) {
            if (value.protocol.equals(protocol)) {
                return value;
            }
        }
        throw new IOException("Unexpected protocol: " + protocol);
    }

    @Override
    public String toString() {
        return protocol;
    }
}
