/*
 * Connects to one resolved address of the planner's host in two steps. begin opens the TCP socket
 * and complete adds TLS when needed, then handle wraps the resulting socket in a Response tied to
 * the call. cancel may run on another thread, so canceled and rawSocket are volatile. A failed
 * step closes its socket and returns the exception inside a ConnectResult instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * The plan for one address of the host: begin makes the TCP connection and complete, for https,
 * the TLS handshake with the host name checked. A cancel closes the socket, ending a connect that
 * is still in progress.
 */
public final class ConnectPlan implements Call {
    public final ConnectionPlanner planner;
    public final InetAddress address;
    public volatile boolean canceled;
    public volatile Socket rawSocket;
    /** The connected socket (the TLS one for https), set once both steps succeeded. */
    public Socket socket;

    public ConnectPlan(ConnectionPlanner planner, InetAddress address) {
        this.planner = planner;
        this.address = address;
    }

    @Override
    public boolean isReady() {
        return socket != null;
    }

    @Override
    public ConnectResult begin() {
        HttpClient client = planner.call.client;
        Socket raw = null;
        try {
            raw = client.socketFactory.createSocket();
            // Publishes the socket before checking canceled, so a cancel that arrives after this
            // line can close it.
            rawSocket = raw;
            // Catches a cancel that came before the socket existed, when it had nothing to close.
            if (canceled) {
                throw new IOException("canceled");
            }
            // Uses this plan's IP address with the port of the planner's URL.
            raw.connect(new InetSocketAddress(address, planner.address.port), client.connectTimeoutMillis);
            raw.setSoTimeout(client.readTimeoutMillis);
            return new ConnectResult(this, null, null);
        } catch (IOException e) {
            if (raw != null) {
                HttpUtil.closeQuietly(raw);
            }
            return new ConnectResult(this, null, e);
        }
    }

    @Override
    public ConnectResult complete() {
        BodyListener url = planner.address;
        // Plain http uses the TCP socket as it is.
        if (!url.isHttps()) {
            socket = rawSocket;
            return new ConnectResult(this, null, null);
        }
        HttpClient client = planner.call.client;
        SSLSocket sslSocket = null;
        try {
            // The last argument, autoClose, is true, so closing the TLS socket also closes the raw
            // one.
            sslSocket = (SSLSocket) client.sslSocketFactory.createSocket(rawSocket, url.host, url.port, true);
            ArrayList<String> versions = new ArrayList<>();
            for (String version : sslSocket.getSupportedProtocols()) {
                // Keeps only the protocols that are both supported and listed in connectionSpecs.
                // If none match, the socket's defaults stay in place.
                if (client.connectionSpecs.contains(version)) {
                    versions.add(version);
                }
            }
            if (!versions.isEmpty()) {
                sslSocket.setEnabledProtocols(versions.toArray(new String[0]));
            }
            ActiveCall.configureTls(sslSocket, url.host);
            sslSocket.startHandshake();
            // The host name is checked only when verification is enabled on the client.
            if (client.hostnameVerifierEnabled && !client.hostnameVerifier.verify(url.host, sslSocket.getSession())) {
                throw new SSLPeerUnverifiedException("Hostname " + url.host + " not verified");
            }
            socket = sslSocket;
            return new ConnectResult(this, null, null);
        } catch (IOException e) {
            HttpUtil.closeQuietly(sslSocket != null ? sslSocket : rawSocket);
            return new ConnectResult(this, null, e);
        }
    }

    @Override
    public Response handle() {
        Response connection = new Response(socket);
        // Holds the call by weak reference, so the connection does not keep a finished call
        // reachable.
        connection.calls.add(new WeakReference<>(planner.call));
        return connection;
    }

    @Override
    public void cancel() {
        // Set before closing, so a begin that has not yet published its socket still sees the
        // cancel.
        canceled = true;
        Socket raw = rawSocket;
        if (raw != null) {
            HttpUtil.closeQuietly(raw);
        }
    }

    /** A fresh plan for the same address, for when this one was cancelled in the race. */
    @Override
    public Call next() {
        return new ConnectPlan(planner, address);
    }
}
