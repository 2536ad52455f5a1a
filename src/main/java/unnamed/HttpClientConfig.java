/*
 * Holds the mutable settings for building an HTTP client. The constructor fills in defaults, and
 * the timeout setters pass each duration through HttpUtil.checkDuration before storing it. copy
 * produces a new config that carries every field, so one config can be adjusted without touching
 * another. Fields the constructor does not set, such as maxRetries, proxySelector,
 * sslSocketFactory and trustManager, start at zero or null.
 */
package unnamed;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpClientConfig {
    public int maxRetries;
    public CallbackAdapter proxyAuthenticator;
    public TranslationRouteUtils cache;
    public CallbackAdapter authenticator;
    public ProxySelector proxySelector;
    public SSLSocketFactory sslSocketFactory;
    public X509TrustManager trustManager;
    public Owner cookieJar;
    public int callTimeoutMillis;
    public EglSurfaceSlot dispatcher = new EglSurfaceSlot(1);
    /**
     * The interceptor lists are final and only their contents change; copy gives the new config
     * its own lists holding the same interceptors.
     */
    public final ArrayList interceptors = new ArrayList();
    public final ArrayList networkInterceptors = new ArrayList();
    public ConnectionPool connectionPool;
    public boolean retryOnConnectionFailure;
    public boolean followRedirects;
    public ByteStrings cookieStore;
    public boolean followSslRedirects;
    public boolean hostnameVerifierEnabled;
    public ByteStrings specs;
    public DnsResolver dns;
    public ByteStrings defaultProtocol;
    public SocketFactory socketFactory;
    public List connectionSpecs;
    public List protocols;
    public HostnameVerifier hostnameVerifier;
    public PinningPolicy certificatePinner;
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeoutMillis;
    public int pingIntervalMillis;
    /** Cleared when the protocol list changes; this client keeps no route database. */
    public Object routeDatabase;
    public long minimumMessageSize;

    public HttpClientConfig() {
        TimeZone timeZone = HttpUtil.defaultTimeZone;
        // Each new config gets its own pool, but copy replaces it with the source's pool, so
        // copies share one pool.
        connectionPool = new ConnectionPool();
        retryOnConnectionFailure = true;
        followRedirects = true;
        ByteStrings byteStrings = ByteStrings.DEFAULT;
        cookieStore = byteStrings;
        followSslRedirects = true;
        hostnameVerifierEnabled = true;
        specs = ByteStrings.ALTERNATE;
        dns = DnsResolver.DEFAULT;
        defaultProtocol = byteStrings;
        CapabilityList capabilityList = AppBootstrap.defaultInstance;
        // requireNonNull makes construction fail at once if the platform returns no default socket
        // factory.
        socketFactory = Objects.requireNonNull(SocketFactory.getDefault());
        connectionSpecs = HttpClient.DEFAULT_CONNECTION_SPECS;
        protocols = HttpClient.DEFAULT_PROTOCOLS;
        hostnameVerifier = CertHostnameVerifier.INSTANCE;
        certificatePinner = PinningPolicy.DEFAULT;
        // Connect, read and write timeouts default to 10000 and the ping interval to 60000, while
        // callTimeoutMillis stays 0.
        connectTimeout = 10000;
        readTimeout = 10000;
        writeTimeoutMillis = 10000;
        pingIntervalMillis = 60000;
        minimumMessageSize = 1024;
    }

    public final void setConnectTimeout(long duration, TimeUnit timeUnit) {
        Objects.requireNonNull(timeUnit);
        // The stored value is whatever int checkDuration returns for this duration and unit.
        connectTimeout = HttpUtil.checkDuration("timeout", duration, timeUnit);
    }

    public final void setReadTimeout(long duration, TimeUnit timeUnit) {
        Objects.requireNonNull(timeUnit);
        readTimeout = HttpUtil.checkDuration("timeout", duration, timeUnit);
    }

    /**
     * Plain aliases of the set methods, with the same checks.
     */
    public final void connectTimeout(long duration, TimeUnit timeUnit) {
        setConnectTimeout(duration, timeUnit);
    }

    public final void readTimeout(long duration, TimeUnit timeUnit) {
        setReadTimeout(duration, timeUnit);
    }

    /** A config with the same settings and its own interceptor lists. */
    public final HttpClientConfig copy() {
        HttpClientConfig copy = new HttpClientConfig();
        copy.maxRetries = maxRetries;
        copy.proxyAuthenticator = proxyAuthenticator;
        copy.cache = cache;
        copy.authenticator = authenticator;
        copy.proxySelector = proxySelector;
        copy.sslSocketFactory = sslSocketFactory;
        copy.trustManager = trustManager;
        copy.cookieJar = cookieJar;
        copy.callTimeoutMillis = callTimeoutMillis;
        // Apart from the two interceptor lists, every reference is shared and not copied: the
        // dispatcher, pool, spec and protocol lists, factories and verifiers are the same objects
        // in both configs.
        copy.dispatcher = dispatcher;
        copy.interceptors.addAll(interceptors);
        copy.networkInterceptors.addAll(networkInterceptors);
        copy.connectionPool = connectionPool;
        copy.retryOnConnectionFailure = retryOnConnectionFailure;
        copy.followRedirects = followRedirects;
        copy.cookieStore = cookieStore;
        copy.followSslRedirects = followSslRedirects;
        copy.hostnameVerifierEnabled = hostnameVerifierEnabled;
        copy.specs = specs;
        copy.dns = dns;
        copy.defaultProtocol = defaultProtocol;
        copy.socketFactory = socketFactory;
        copy.connectionSpecs = connectionSpecs;
        copy.protocols = protocols;
        copy.hostnameVerifier = hostnameVerifier;
        copy.certificatePinner = certificatePinner;
        copy.connectTimeout = connectTimeout;
        copy.readTimeout = readTimeout;
        copy.writeTimeoutMillis = writeTimeoutMillis;
        copy.pingIntervalMillis = pingIntervalMillis;
        copy.routeDatabase = routeDatabase;
        copy.minimumMessageSize = minimumMessageSize;
        return copy;
    }
}
