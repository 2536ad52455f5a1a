package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A TLS cipher suite by its Java name, such as "TLS_AES_128_GCM_SHA256". One instance per name,
 * made on first lookup.
 */
public final class CipherSuiteValue {
    public static final Lookup LOOKUP = new Lookup();

    public final String javaName;

    public CipherSuiteValue(String javaName) {
        this.javaName = javaName;
    }

    @Override
    public String toString() {
        return javaName;
    }

    /** Finds or makes the suite for a name; "SSL_" and "TLS_" spellings of one suite are the same. */
    public static final class Lookup {
        public final ConcurrentHashMap<String, CipherSuiteValue> byName = new ConcurrentHashMap<>();

        public CipherSuiteValue byName(String javaName) {
            String key = javaName.startsWith("SSL_") ? "TLS_" + javaName.substring(4) : javaName;
            return byName.computeIfAbsent(key, name -> new CipherSuiteValue(javaName));
        }
    }
}
