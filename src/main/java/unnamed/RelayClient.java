package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RTMP tunnelled over HTTP: every exchange is a POST of RTMP bytes to endpoint + path, such as
 * "close/" + sessionId, which TaskRunner2 kind 8 sends when the tunnel ends. activeSince counts
 * the requests of the open tunnel and sessionId is the id the server gave it.
 */
public final class RelayClient {
    public final String endpoint;
    public final AtomicLong activeSince = new AtomicLong();
    public volatile String sessionId = "";

    public RelayClient(String endpoint) {
        this.endpoint = endpoint;
    }

    /** Posts body to endpoint + path and returns the response body. */
    public byte[] send(String path, String endpoint, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-fcs");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Tunnel request " + path + " failed: HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
