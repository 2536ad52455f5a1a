/*
 * Holds a fixed snapshot of an HttpClientConfig. The constructor reads each setting once into a
 * final field, so later reassigning config's fields does not change this client. newBuilder gets a
 * config for deriving another client, and both WebSocket methods end in WebSocketConnection.open
 * with this client.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP and WebSocket client with fixed settings taken from an HttpClientConfig. Calls are made
 * with new ActiveCall(client, request, false).
 */
public final class HttpClient {
    /**
     * Protocols offered by default, with HTTP/2 first. The list is an unmodifiable copy, so it
     * cannot be changed through this field.
     */
    public static final List DEFAULT_PROTOCOLS = HttpUtil.immutableList(Arrays.asList(HttpProtocol.HTTP_2, HttpProtocol.HTTP_1_1));
    /** TLS versions offered on https connections. */
    public static final List DEFAULT_CONNECTION_SPECS = HttpUtil.immutableList(Arrays.asList("TLSv1.3", "TLSv1.2"));

    public final HttpClientConfig config;
    public final EglSurfaceSlot dispatcher;
    public final ConnectionPool pool;
    public final DnsResolver dns;
    public final SocketFactory socketFactory;
    public final SSLSocketFactory sslSocketFactory;
    public final HostnameVerifier hostnameVerifier;
    public final boolean hostnameVerifierEnabled;
    public final boolean followRedirects;
    public final boolean followSslRedirects;
    public final boolean retryOnConnectionFailure;
    public final List protocols;
    public final List connectionSpecs;
    public final int callTimeoutMillis;
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;
    public final int writeTimeoutMillis;
    public final int pingIntervalMillis;
    public final long minimumDeflateSize;

    public HttpClient(HttpClientConfig config) {
        this.config = config;
        this.dispatcher = config.dispatcher;
        this.pool = config.connectionPool;
        this.dns = config.dns;
        this.socketFactory = config.socketFactory;
        // With no factory in the config, the platform's default SSLSocketFactory is used, so this
        // field is not left null for https.
        this.sslSocketFactory = config.sslSocketFactory != null ? config.sslSocketFactory
                : (SSLSocketFactory) SSLSocketFactory.getDefault();
        this.hostnameVerifier = config.hostnameVerifier;
        this.hostnameVerifierEnabled = config.hostnameVerifierEnabled;
        this.followRedirects = config.followRedirects;
        this.followSslRedirects = config.followSslRedirects;
        this.retryOnConnectionFailure = config.retryOnConnectionFailure;
        this.protocols = config.protocols;
        this.connectionSpecs = config.connectionSpecs;
        this.callTimeoutMillis = config.callTimeoutMillis;
        // The config names these connectTimeout and readTimeout; here they are stored under names
        // ending in Millis.
        this.connectTimeoutMillis = config.connectTimeout;
        this.readTimeoutMillis = config.readTimeout;
        this.writeTimeoutMillis = config.writeTimeoutMillis;
        this.pingIntervalMillis = config.pingIntervalMillis;
        this.minimumDeflateSize = config.minimumMessageSize;
    }

    /**
     * Uses a freshly constructed HttpClientConfig, so every setting is whatever that config starts
     * with.
     */
    public HttpClient() {
        this(new HttpClientConfig());
    }

    /** A config holding this client's settings, to derive a client with some changed. */
    public final HttpClientConfig newBuilder() {
        // The config comes from config.copy(); a new client is made by passing the edited config
        // to the constructor.
        return config.copy();
    }

    /** Opens a WebSocket for request; the listener receives its events. */
    public final WebSocketConnection newWebSocket(HttpRequest request, Preconditions listener) {
        return WebSocketConnection.open(this, request, listener);
    }

    public final WebSocketConnection openSocket(HttpRequest request, Preconditions listener) {
        // Another name for newWebSocket, so both open through WebSocketConnection.open with this
        // client.
        return newWebSocket(request, listener);
    }
}
