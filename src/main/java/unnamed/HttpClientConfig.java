package unnamed;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Mutable client settings, with defaults filled in by the constructor.
 */
public final class HttpClientConfig {
    public int maxRetries;
    public CallbackAdapter proxyAuthenticator;
    public TranslationRouteUtils cache;
    public CallbackAdapter authenticator;
    public ProxySelector proxySelector;
    public SSLSocketFactory sslSocketFactory;
    public X509TrustManager trustManager;
    public Owner cookieJar;
    public int callTimeout;
    public EglSurfaceSlot dispatcher = new EglSurfaceSlot(1);
    /**
     * The interceptor lists are final, so callers add to them rather than replace them.
     */
    public final ArrayList interceptors = new ArrayList();
    public final ArrayList networkInterceptors = new ArrayList();
    public RequestHandler2 connectionPool;
    public boolean retryOnConnectionFailure;
    public boolean followRedirects;
    public ByteStrings cookieStore;
    public boolean followSslRedirects;
    public boolean hostnameVerifierEnabled;
    public ByteStrings specs;
    public SystemDnsResolver cookieJarImpl;
    public ByteStrings defaultProtocol;
    public SocketFactory socketFactory;
    public List connectionSpecs;
    public List protocols;
    public CertHostnameVerifier dns;
    public PinningPolicy certificatePinner;
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;
    public int pingInterval;
    public long minimumMessageSize;

    public HttpClientConfig() {
        TimeZone timeZone = Timeouts.defaultTimeZone;
        connectionPool = new RequestHandler2(28);
        // Retry on connection failure and both kinds of redirect are on by default.
        retryOnConnectionFailure = true;
        followRedirects = true;
        ByteStrings byteStrings = ByteStrings.DEFAULT;
        // The same DEFAULT instance is used for both cookieStore and defaultProtocol.
        cookieStore = byteStrings;
        followSslRedirects = true;
        hostnameVerifierEnabled = true;
        specs = ByteStrings.ALTERNATE;
        cookieJarImpl = DnsResolver.DEFAULT;
        defaultProtocol = byteStrings;
        CapabilityList capabilityList = AppBootstrap.defaultInstance;
        // Construction fails at once if the platform returns no default socket factory.
        socketFactory = Objects.requireNonNull(SocketFactory.getDefault());
        connectionSpecs = Logger2.DEFAULT_CONNECTION_SPECS;
        protocols = Logger2.DEFAULT_PROTOCOLS;
        dns = CertHostnameVerifier.INSTANCE;
        certificatePinner = PinningPolicy.DEFAULT;
        // The defaults are 10000 for the connect, read and write timeouts and 60000 for the ping
        // interval. The setters store whatever checkDuration returns.
        connectTimeout = 10000;
        readTimeout = 10000;
        writeTimeout = 10000;
        pingInterval = 60000;
        minimumMessageSize = 1024;
    }

    public final void setConnectTimeout(long duration, TimeUnit timeUnit) {
        Objects.requireNonNull(timeUnit);
        // A null unit is rejected before conversion. checkDuration also receives the label
        // "timeout".
        connectTimeout = Timeouts.checkDuration("timeout", duration, timeUnit);
    }

    public final void setReadTimeout(long duration, TimeUnit timeUnit) {
        Objects.requireNonNull(timeUnit);
        readTimeout = Timeouts.checkDuration("timeout", duration, timeUnit);
    }
}
