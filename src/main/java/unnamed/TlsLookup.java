/*
 * Turns the protocol name an SSLSession reports into a version constant by checking each constant
 * in declaration order.
 */
package unnamed;

/**
 * TLS versions by the protocol name an SSLSession reports.
 */
public enum TlsLookup {
    TLS_1_3("TLSv1.3"),
    TLS_1_2("TLSv1.2"),
    TLS_1_1("TLSv1.1"),
    TLS_1_0("TLSv1"),
    SSL_3_0("SSLv3");

    public final String javaName;

    TlsLookup(String javaName) {
        this.javaName = javaName;
    }

    public static TlsLookup byName(String javaName) {
        for (TlsLookup version : values()) {
            if (version.javaName.equals(javaName)) {
                return version;
            }
        }
        // A name that matches no constant exactly, including null or a different letter case, ends
        // the lookup with IllegalArgumentException.
        throw new IllegalArgumentException("Unexpected TLS version: " + javaName);
    }
}
