/*
 * Runs the package's HTTP and WebSocket client against real loopback servers: fixed-length and
 * chunked HTTP answers, refusal to reuse a pooled connection that holds unasked bytes, WebSocket
 * echo and close, a refused upgrade, certificate host matching with a TLS refusal, and URL host
 * conversion to ASCII. Each test starts its own server on port 0 so the system picks a free port,
 * builds calls through request or RequestBuilder, reads bodies with readBody, and stops or closes
 * the server in a finally block so the port is released even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebSocketServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /** A self-signed certificate for *.example.com and exact.example.org (made with keytool). */
    private static final String WILDCARD_PEM = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBZTCCAQugAwIBAgIJAISVq8Tv76ECMAoGCCqGSM49BAMCMA8xDTALBgNVBAMT\n"
            + "BHdpbGQwIBcNMjYxMjE2MTYxOTExWhgPMjEyNjExMjIxNjE5MTFaMA8xDTALBgNV\n"
            + "BAMTBHdpbGQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATVlOZm56e6U051781G\n"
            + "+4wOjocNZdce+2xh/izhQbz27CTelpsy7JwCk1mW/gvDlhsNP7mKgVgAY1VQdOOT\n"
            + "ociDo04wTDAdBgNVHQ4EFgQUJb0zZY91TwqxEaF+/FdTBKs+J28wKwYDVR0RBCQw\n"
            + "IoINKi5leGFtcGxlLmNvbYIRZXhhY3QuZXhhbXBsZS5vcmcwCgYIKoZIzj0EAwID\n"
            + "SAAwRQIhAJOk0u0OQMaS9Fb5IZCIV6CGqe8ZXKC/RxSpXOZlc10rAiAa5Uc0OkAI\n"
            + "Ieaa/GgclxfJ7aUyMX2ksa6QqhryVCdVIg==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Drains the response body until read returns -1 and decodes all bytes at once as UTF-8, so a
     * multi-byte character split across chunks is still decoded whole; it does not close the
     * stream, which is left to the caller's try-with-resources on the response.
     */
    private static String readBody(HttpResponse response) throws IOException {
        InputStream in = response.body.source().inputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Builds a plain request for URL with the builder's defaults; the GET test relies on those
     * defaults being a GET without a Content-Type header.
     */
    private static HttpRequest request(String url) {
        return new HttpRequest(new RequestBuilder().url(url));
    }

    @Test
    public void getAndJsonPostWithChunkedAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1", exchange -> {
            byte[] sent = exchange.getRequestBody().readAllBytes();
            // The echoed head is method, URI, Content-Type and a trailing space; for the GET no
            // Content-Type is sent, so getFirst returns null and the text reads "null", and trim
            // drops the trailing space, giving "GET /v1/items?id=7 null".
            String head = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " ";
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (exchange.getRequestMethod().equals("GET")) {
                byte[] answer = (head.trim()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } else {
                // Length 0 makes the server answer in chunks, written in three pieces.
                exchange.sendResponseHeaders(201, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Splitting the body at byte 5 with flushes in between makes the client reassemble
                // the answer from several chunks rather than one.
                out.write(sent, 0, 5);
                out.flush();
                out.write(sent, 5, sent.length - 5);
            }
            exchange.close();
        });
        server.start();
        try {
            HttpClient client = new HttpClient();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The third ActiveCall argument is false in every call here; the response is closed by
            // try-with-resources after its body is read.
            try (HttpResponse response = new ActiveCall(client, request(base + "/v1/items?id=7"), false).execute()) {
                assertEquals(200, response.code);
                assertEquals("GET /v1/items?id=7 null", readBody(response));
            }
            // The non-ASCII text checks that the body is encoded as UTF-8 on the way out and
            // decoded the same way on the way back.
            String json = new JSONObject().put("text", "你好 world").put("n", 3).toString();
            RequestBuilder builder = new RequestBuilder().url(base + "/v1/chat");
            builder.method("POST", RequestBody.create(json, TranslationRouteUtils.parseMediaType("application/json")));
            try (HttpResponse response = new ActiveCall(client, new HttpRequest(builder), false).execute()) {
                assertEquals(201, response.code);
                // A chunked answer carries no Content-Length, so the body reports -1.
                assertEquals(-1, response.body.contentLength());
                assertEquals("application", response.body.contentType().type);
                // The echoed Content-Type shows that RequestBody.create appends "; charset=utf-8"
                // to the parsed media type.
                assertEquals("POST /v1/chat application/json; charset=utf-8 " + json, readBody(response));
            }
        } finally {
            server.stop(0);
        }
    }

    /** An idle pooled connection on which the server has written unasked bytes is not used again. */
    @Test
    public void pooledConnectionWithUnaskedBytesIsNotReused() throws Exception {
        // Backlog 2 and a 5-second accept timeout bound how long the serving thread can hang if
        // the client never connects a second time.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            Thread serving = new Thread(() -> {
                try (Socket first = server.accept()) {
                    // After the first answer the socket stays open as an idle pooled connection;
                    // 100 ms later the server writes an unasked 408 on it.
                    answer(first, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nfirst");
                    Thread.sleep(100);
                    first.getOutputStream().write("HTTP/1.1 408 Request Timeout\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // This second accept is reached only after the unasked bytes are written; if
                    // the client reused the first socket it would read the 408 as its answer and
                    // the code assertion would fail.
                    try (Socket second = server.accept()) {
                        answer(second, "HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\nsecond");
                    }
                } catch (Exception ignored) {
                }
            });
            serving.start();
            HttpClient client = new HttpClient();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
            try (HttpResponse response = new ActiveCall(client, request(url), false).execute()) {
                assertEquals("first", readBody(response));
            }
            // Waiting 400 ms lets the unasked 408 reach the client's idle connection before the
            // next call picks a connection from the pool.
            Thread.sleep(400);
            try (HttpResponse response = new ActiveCall(client, request(url), false).execute()) {
                assertEquals(200, response.code);
                assertEquals("second", readBody(response));
            }
            // Joins with a limit so the test cannot hang on the serving thread.
            serving.join(6000);
        }
    }

    /** Reads a request head from SOCKET, then writes ANSWER. */
    private static void answer(Socket socket, String answer) throws IOException {
        InputStream in = socket.getInputStream();
        for (int matched = 0; matched < 4; ) {
            int b = in.read();
            if (b < 0) throw new IOException("request head cut off");
            // matched counts how much of CRLF CRLF has been seen; a mismatching byte restarts at 1
            // if it is '\r', else 0. For "\r\n\r\r\n\r\n" the count goes 1, 2, 3, then the extra
            // '\r' resets to 1, then 2, 3, 4 and the loop ends.
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        socket.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void webSocketEchoesTextAndBinaryAndClosesCleanly() throws Exception {
        WebSocketServer server = new WebSocketServer(InetAddress.getLoopbackAddress(), 0, null);
        // Collects the server's view of the close, so the test can check both sides separately.
        BlockingQueue<String> serverClose = new LinkedBlockingQueue<>();
        server.route("/echo", new WebSocketServer.Handler() {
            @Override
            public void onText(WebSocketServer.Connection connection, String text) throws IOException {
                connection.sendText("echo:" + text);
            }

            @Override
            public void onBinary(WebSocketServer.Connection connection, byte[] data) throws IOException {
                connection.sendBinary(data);
            }

            @Override
            public void onClose(WebSocketServer.Connection connection, int code, String reason) {
                serverClose.add(code + " " + reason);
            }
        });
        // All client callbacks go into one queue, so their order is checked too; every poll waits
        // at most 10 seconds and returns null on timeout, which fails the assertion.
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        try {
            WebSocketConnection ws = new HttpClient().newWebSocket(
                    request("ws://127.0.0.1:" + server.getPort() + "/echo"), new Preconditions() {
                        @Override
                        public void onOpen(WebSocketConnection webSocket) {
                            events.add("open");
                        }

                        @Override
                        public void onMessage(WebSocketConnection webSocket, String text) {
                            events.add(text);
                        }

                        @Override
                        public void onMessage(WebSocketConnection webSocket, ByteString bytes) {
                            events.add(bytes);
                        }

                        @Override
                        public void onClosed(WebSocketConnection webSocket, int code, String reason) {
                            events.add("closed " + code + " " + reason);
                        }

                        @Override
                        public void onFailure(WebSocketConnection webSocket, Exception error, HttpResponse response) {
                            events.add("failure " + error);
                        }
                    });
            assertEquals("open", events.poll(10, TimeUnit.SECONDS));
            // The é checks UTF-8 in text frames in both directions.
            assertTrue(ws.send("héllo"));
            assertEquals("echo:héllo", events.poll(10, TimeUnit.SECONDS));
            byte[] data = new byte[300];
            // i * 7 wraps in the byte cast, e.g. i = 37 gives 259, stored as 3, so the payload
            // covers many byte values.
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
            // 300 bytes exceeds 125, so the frame needs the two-byte extended length; a message
            // sent with 2 reaches the server's onBinary and comes back as a ByteString.
            assertTrue(ws.send(2, new ByteString(data)));
            Object binary = events.poll(10, TimeUnit.SECONDS);
            assertTrue(String.valueOf(binary), binary instanceof ByteString);
            assertArrayEquals(data, ((ByteString) binary).toByteArray());
            // Past 65535 bytes the frame length takes 8 bytes.
            byte[] large = new byte[70000];
            // A fixed seed makes the 70000-byte payload the same on every run.
            new java.util.Random(3).nextBytes(large);
            assertTrue(ws.send(2, new ByteString(large)));
            assertArrayEquals(large, ((ByteString) events.poll(10, TimeUnit.SECONDS)).toByteArray());
            assertTrue(ws.close(1000, "bye"));
            // The server answers the close with the code alone.
            assertEquals("closed 1000 ", events.poll(10, TimeUnit.SECONDS));
            assertEquals("1000 bye", serverClose.poll(10, TimeUnit.SECONDS));
            // Nothing more may be sent after the close.
            assertFalse(ws.send("late"));
        } finally {
            server.close();
        }
    }

    @Test
    public void refusedWebSocketUpgradeReportsTheAnswer() throws Exception {
        // The handler's check returning 401 makes the stub refuse the upgrade before any WebSocket
        // frame is exchanged.
        WebSocketServer server = new WebSocketServer(InetAddress.getLoopbackAddress(), 0, null);
        server.route("/refuse", new WebSocketServer.Handler() {
            @Override
            public int check(WebSocketServer.Request request) {
                return 401;
            }
        });
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        try {
            // The expected failure path passes the refusal's HTTP response to onFailure, which
            // reads its body; an "open" event instead would fail the poll assertion.
            new HttpClient().newWebSocket(request("ws://127.0.0.1:" + server.getPort() + "/refuse"), new Preconditions() {
                @Override
                public void onOpen(WebSocketConnection webSocket) {
                    events.add("open");
                }

                @Override
                public void onFailure(WebSocketConnection webSocket, Exception error, HttpResponse response) {
                    try {
                        events.add(response.code + " " + readBody(response));
                    } catch (IOException e) {
                        events.add("unreadable " + e);
                    }
                }
            });
            // The JSON body is the stub server's refusal answer, checked byte for byte.
            assertEquals("401 {\"code\":401,\"message\":\"refused\"}", events.poll(10, TimeUnit.SECONDS));
        } finally {
            server.close();
        }
    }

    @Test
    public void certificateMustNameTheHost() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The keystore path comes from the stubs.keystore system property, so the test needs that
        // property set; the same keys later serve TLS.
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) keys.getCertificate("server");
        assertTrue(CertHostnameVerifier.matchesCertificate("LocalHost", certificate));
        assertTrue(CertHostnameVerifier.matchesCertificate("api.tik.tools.", certificate));
        assertTrue(CertHostnameVerifier.matchesCertificate("127.0.0.1", certificate));
        assertFalse(CertHostnameVerifier.matchesCertificate("127.0.0.5", certificate));
        assertFalse(CertHostnameVerifier.matchesCertificate("evil.tik.tools", certificate));
        // A name that only starts with a certified name, with a further label after it, must not
        // match.
        assertFalse(CertHostnameVerifier.matchesCertificate("api.tik.tools.evil", certificate));
        X509Certificate wildcard = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(WILDCARD_PEM.getBytes(StandardCharsets.US_ASCII)));
        // Case is ignored when matching against the wildcard entry.
        assertTrue(CertHostnameVerifier.matchesCertificate("Api.Example.com", wildcard));
        assertTrue(CertHostnameVerifier.matchesCertificate("exact.example.org", wildcard));
        // The wildcard stands for exactly one label, and matches nothing else.
        assertFalse(CertHostnameVerifier.matchesCertificate("a.b.example.com", wildcard));
        assertFalse(CertHostnameVerifier.matchesCertificate("example.com", wildcard));
        // An exact entry does not let further labels be added in front of it.
        assertFalse(CertHostnameVerifier.matchesCertificate("x.exact.example.org", wildcard));

        // A server at 127.0.0.5 with that certificate: the TLS connection is refused by the host check.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the platform defaults; only the server side
        // needs the key managers.
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.5"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpClient client = new HttpClient();
            int port = server.getAddress().getPort();
            // The call must fail on the certificate's host check, raising
            // SSLPeerUnverifiedException, before any answer is read.
            assertThrows(SSLPeerUnverifiedException.class,
                    () -> new ActiveCall(client, request("https://127.0.0.5:" + port + "/"), false).execute());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void internationalDomainBecomesAsciiHost() {
        // Parsing converts the non-ASCII host to its IDNA ASCII form in lowercase and keeps the
        // explicit port.
        BodyListener url = BodyListener.get("https://Bücher.example:8443/suche?q=ä");
        assertEquals("xn--bcher-kva.example", url.host);
        assertEquals(8443, url.port);
        // The Host header includes the port because 8443 is not the https default.
        assertEquals("xn--bcher-kva.example:8443", url.hostHeader());
        // Non-ASCII query characters are percent-encoded from their UTF-8 bytes: ä is C3 A4.
        assertEquals("/suche?q=%C3%A4", url.target);
        // A space in the host makes parsing throw IllegalArgumentException instead of building a
        // URL.
        assertThrows(IllegalArgumentException.class, () -> BodyListener.get("http://bad host.example/"));
    }
}
