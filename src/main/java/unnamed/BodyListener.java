package unnamed;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An http or https URL. A body source hands it on with the trailers when the body ends; ws and
 * wss are read as http and https.
 */
public final class BodyListener {
    public final String scheme;
    public final String host;
    public final int port;
    /** Path with its query, as sent in the request line, for example "/v1/chat?x=1". */
    public final String target;
    public final String url;

    public BodyListener(String scheme, String host, int port, String target, String url) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.target = target;
        this.url = url;
    }

    /** Parses url, throwing IllegalArgumentException if it is not an http(s) or ws(s) URL. */
    public static BodyListener get(String url) {
        String text = url.trim();
        if (text.regionMatches(true, 0, "ws:", 0, 3)) {
            text = "http:" + text.substring(3);
        } else if (text.regionMatches(true, 0, "wss:", 0, 4)) {
            text = "https:" + text.substring(4);
        }
        URI uri;
        try {
            uri = new URI(encodeIllegal(text));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("Expected URL scheme 'http' or 'https' but was '" + scheme + "'");
        }
        String host = uri.getHost();
        if (host == null && uri.getAuthority() != null) {
            // A host name outside ASCII leaves java.net.URI without a host: parse again with the
            // name's ASCII (IDNA) form, so "bücher.example" is sent as "xn--bcher-kva.example".
            String hostPort = uri.getAuthority().substring(uri.getAuthority().lastIndexOf('@') + 1);
            String name = hostPort.lastIndexOf(':') == -1 ? hostPort : hostPort.substring(0, hostPort.lastIndexOf(':'));
            String ascii = AddressUtil.canonicalize(name);
            int at = name.isEmpty() ? -1 : text.indexOf(name);
            if (ascii != null && at != -1) {
                try {
                    uri = new URI(encodeIllegal(text.substring(0, at) + ascii + text.substring(at + name.length())));
                    host = uri.getHost();
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException("Invalid URL: " + url, e);
                }
            }
        }
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Invalid URL host: " + url);
        }
        host = AddressUtil.canonicalize(host);
        if (host == null) {
            throw new IllegalArgumentException("Invalid URL host: " + url);
        }
        int port = uri.getPort() != -1 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String target = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        String hostText = host.indexOf(':') != -1 ? "[" + host + "]" : host;
        boolean defaultPort = port == (scheme.equals("https") ? 443 : 80);
        String userInfo = uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo() + "@";
        String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
        return new BodyListener(scheme, host, port, target,
                scheme + "://" + userInfo + hostText + (defaultPort ? "" : ":" + port) + target + fragment);
    }

    /**
     * Percent-encodes, as UTF-8, the characters a URL may not hold as they are, such as spaces and
     * non-ASCII text in a query. Existing escapes such as "%20" are kept.
     */
    public static String encodeIllegal(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (codePoint <= ' ' || codePoint >= 127 || "\"<>\\^`{|}".indexOf(codePoint) != -1) {
                for (byte b : text.substring(i, next).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                    result.append('%').append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
                }
            } else {
                result.appendCodePoint(codePoint);
            }
            i = next;
        }
        return result.toString();
    }

    /** Like get, but returns null for a URL that can't be used. */
    public static BodyListener parse(String url) {
        try {
            return get(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A builder starting from this URL, to append path segments to. */
    public final ConnectionConfig newBuilder() {
        return new ConnectionConfig(this);
    }

    public final boolean isHttps() {
        return scheme.equals("https");
    }

    /** The Host header value: the port is left out when it is the scheme's default. */
    public final String hostHeader() {
        String hostText = host.indexOf(':') != -1 ? "[" + host + "]" : host;
        return port == (isHttps() ? 443 : 80) ? hostText : hostText + ":" + port;
    }

    /** The URL without user info, path or query, as used in logs and thread names. */
    public final String redact() {
        return scheme + "://" + hostHeader() + "/...";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BodyListener && ((BodyListener) other).url.equals(url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
