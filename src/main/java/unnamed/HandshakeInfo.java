/*
 * Holds the negotiated TLS version, cipher suite and local certificates as given. The peer
 * certificates are fetched from peerCertificatesProvider only when peerCertificates is first
 * called.
 */
package unnamed;

import java.util.List;

/**
 * What a TLS handshake settled: version, cipher suite, our certificates, and the peer's, read
 * when first asked for.
 */
public final class HandshakeInfo {
    public final TlsLookup tlsVersion;
    public final CipherSuiteValue cipherSuite;
    public final List localCertificates;
    public final ResultProvider peerCertificatesProvider;
    /**
     * Cached provider result; stays null until the first call.
     */
    public List peerCertificates;

    public HandshakeInfo(TlsLookup tlsVersion, CipherSuiteValue cipherSuite, List localCertificates, ResultProvider peerCertificatesProvider) {
        this.tlsVersion = tlsVersion;
        this.cipherSuite = cipherSuite;
        this.localCertificates = localCertificates;
        this.peerCertificatesProvider = peerCertificatesProvider;
    }

    public final synchronized List peerCertificates() {
        // synchronized, so concurrent callers share one cached list. A null result is not cached,
        // and the provider is asked again on the next call.
        if (peerCertificates == null) {
            peerCertificates = (List) peerCertificatesProvider.getResult();
        }
        return peerCertificates;
    }

    @Override
    public String toString() {
        return "Handshake{tlsVersion=" + tlsVersion + " cipherSuite=" + cipherSuite + "}";
    }
}
