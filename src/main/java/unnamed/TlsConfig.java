package unnamed;

import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Settings of one TLS client handshake (StateMachine): the cipher suites offered in the
 * ClientHello, the server name sent and checked against the certificate, the trust manager that
 * checks the server's chain (null: the platform default) and the source of the client random.
 */
public final class TlsConfig {
    public final List<SignatureScheme> cipherSuites;
    public final String serverName;
    public final X509TrustManager trustManager;
    public final SecureRandom random;

    public TlsConfig(List<SignatureScheme> cipherSuites, String serverName, X509TrustManager trustManager, SecureRandom random) {
        this.cipherSuites = cipherSuites;
        this.serverName = serverName;
        this.trustManager = trustManager;
        this.random = random;
    }
}
