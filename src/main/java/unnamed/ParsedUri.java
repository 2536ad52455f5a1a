/*
 * Splits a URI into scheme, host, port, path and user info, keeping the base string as prefix and
 * its text after '?' as query. buildUrl gives path plus query. When both are empty it gives the
 * prefix with the scheme-and-authority part and one leading slash removed. resolvePath takes that
 * result, removes the rebuilt query from it and keeps at most the first two non-empty slash
 * segments.
 */
package unnamed;

import java.util.Collections;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ParsedUri {
    public final String prefix;
    public String scheme;
    public String host;
    public final Integer port;
    public String path;
    public final String query;
    public final String userInfo;
    public final String rawUserInfo;

    public ParsedUri(URI uri, String baseUrl) {
        this.prefix = baseUrl;
        this.scheme = "";
        this.host = "";
        this.path = "";
        String scheme2 = uri.getScheme();
        scheme2.getClass();
        this.scheme = scheme2;
        String host2 = uri.getHost();
        host2.getClass();
        // Bracketed IPv6 hosts lose their brackets here; formatHost adds them back whenever the
        // host contains a colon.
        this.host = Strings.removeSurrounding(host2, "[", "]");
        // A URI without an explicit port reports -1, which is stored as null.
        this.port = uri.getPort() >= 0 ? Integer.valueOf(uri.getPort()) : null;
        String rawPath = uri.getRawPath();
        rawPath.getClass();
        this.path = Strings.removePrefix(rawPath, "/");
        // The query comes from the base string rather than from the URI, and stays null when
        // nothing follows '?'.
        String fullBase = Strings.substringAfter(baseUrl, "?", "");
        this.query = fullBase.length() == 0 ? null : fullBase;
        this.userInfo = uri.getUserInfo();
        this.rawUserInfo = uri.getRawUserInfo();
    }

    public final String resolvePath() {
        Iterable queryParts = query != null ? Strings.split(query, new String[]{"&"}, 6) : Collections.EMPTY_LIST;
        LinkedHashMap map = new LinkedHashMap();
        for (String string : (Iterable<String>) queryParts) {
            Pattern compile = Pattern.compile("=");
            compile.getClass();
            Strings.checkSplitLimit(2);
            String[] splits = compile.split(string, 2);
            splits.getClass();
            List split = Arrays.asList(splits);
            split.getClass();
            // Items without '=' are dropped; the limit of 2 keeps later '=' in the value, so
            // "a=b=c" becomes key a, value b=c. A repeated key overwrites the value but keeps its
            // first position.
            if (split.size() == 2) {
                map.put(split.get(0), split.get(1));
            }
        }
        ArrayList arrayList = new ArrayList(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            arrayList.add(((String) entry.getKey()) + "=" + ((String) entry.getValue()));
        }
        // Rebuilds the query from the kept pairs so it can be removed from the URL text below.
        String queryString = String.join("&", arrayList);
        String baseUrl = buildUrl();
        if (baseUrl.length() == 0) {
            // When buildUrl yields nothing, the raw query is used instead.
            baseUrl = query == null ? "" : query;
        }
        Iterable paths = Strings.splitByChars(Strings.replace(baseUrl, queryString, ""), new char[]{'/'});
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : paths) {
            if (((String) obj).length() > 0) {
                arrayList2.add(obj);
            }
        }
        int size = arrayList2.size();
        // Example: "v1/models/x" has three segments and gives "v1/models"; "v1/models" gives "v1";
        // "v1/" has one segment and gives "v1". In the one-segment case the whole string is
        // returned, not the segment, so leading slashes remain.
        if (size == 0) {
            return "";
        }
        if (size == 1) {
            // strip trailing slashes
            int end = baseUrl.length();
            while (end > 0 && baseUrl.charAt(end - 1) == '/') {
                end--;
            }
            return baseUrl.substring(0, end);
        }
        if (size != 2) {
            return String.join("/", arrayList2.subList(0, 2));
        }
        return (String) arrayList2.get(0);
    }

    public final String buildUrl() {
        String query2;
        String port2;
        String userInfo2;
        String query3 = query == null ? "" : "?".concat(query);
        // path has no leading slash, so with an empty path the text starts with '?', which is
        // dropped: path "a" with query "x=1" gives "a?x=1", while an empty path gives "x=1".
        String newUrl = Strings.removePrefix(path + query3, "?");
        if (newUrl.length() == 0) {
            if (port != null) {
                query2 = ":" + port;
            } else {
                query2 = "";
            }
            if (rawUserInfo != null) {
                userInfo2 = rawUserInfo.concat("@");
            } else {
                userInfo2 = "";
            }
            port2 = formatHost();
            String str = scheme + "://" + userInfo2 + port2 + query2;
            String y0 = Strings.removePrefix(prefix, str);
            String str2 = "/";
            return Strings.removePrefix(y0, str2);
        }
        return newUrl;
    }

    public final String formatHost() {
        String host2 = host;
        // A colon in the host marks an IPv6 literal, which needs brackets in an authority, so
        // "::1" becomes "[::1]".
        if (Strings.contains(host2, ":", false)) {
            host2 = AppUtil.concatThreeStrings("[", host2, "]");
        }
        return host2;
    }
}
