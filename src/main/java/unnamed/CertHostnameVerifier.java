package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Checks that a TLS peer's certificate names the requested host. verify accepts only hosts whose
 * UTF-8 length equals their character count, takes the first peer certificate and calls
 * matchesCertificate. For IP addresses it compares canonical forms against IP subject alternative
 * names (type 7). For host names it matches DNS names (type 2), lowercasing ASCII text, adding
 * trailing dots and allowing only a leading single-label wildcard. Only subject alternative names
 * are consulted.
 */
public final class CertHostnameVerifier implements HostnameVerifier {
    public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier();

    /**
     * Only entries with at least two elements, whose first element matches the requested type and
     * whose second is non-null, are kept; a certificate with no names, or one that fails to parse,
     * gives an empty list.
     */
    public static List getSubjectAltNames(X509Certificate x509Certificate, int type) {
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                ArrayList arrayList = new ArrayList();
                for (List<?> list : subjectAlternativeNames) {
                    if (list != null && list.size() >= 2 && Preconditions.matchesType(list.get(0), type)) {
                        Object name = list.get(1);
                        if (name == null) {
                            continue;
                        }
                        arrayList.add((String) name);
                    }
                }
                return arrayList;
            }
        } catch (CertificateParsingException e) {
            // An unparseable certificate yields no names.
        }
        return java.util.Collections.EMPTY_LIST;
    }

    // True when the UTF-8 encoding of the string is as long as the string itself.
    public static boolean isAscii(String str) {
        // Counts UTF-8 bytes character by character: 1 below 128, 2 below 2048, 3 outside the
        // surrogate range, 4 for a valid high and low surrogate pair and 1 for a lone surrogate.
        // For example "abc" counts 3 and gives true, while "é" counts 2 against a length of 1 and
        // gives false.
        int length = str.length();
        int endIndex = str.length();
        // Both bound checks hold, because endIndex is the string's own length.
        if (endIndex >= 0) {
            if (endIndex <= str.length()) {
                long byteCount = 0;
                int i = 0;
                while (i < endIndex) {
                    char c = str.charAt(i);
                    if (c < 128) {
                        byteCount++;
                    } else if (c < 2048) {
                        byteCount += 2;
                    } else if (c < 55296 || c > 57343) {
                        byteCount += 3;
                    } else {
                        int next = i + 1;
                        char low = next < endIndex ? str.charAt(next) : (char) 0;
                        if (c > 56319 || low < 56320 || low > 57343) {
                            byteCount++;
                            i = next;
                        } else {
                            byteCount += 4;
                            i += 2;
                        }
                        continue;
                    }
                    i++;
                }
                return length == ((int) byteCount);
            }
            RequestHandler2.failIllegalArgumentDetails("endIndex > string.length: ", endIndex, " > ", str.length());
            return false;
        }
        RequestHandler2.failWithValue(AppUtil.concatIntAndTwoStrings(endIndex, "endIndex < beginIndex: ", " < 0"));
        return false;
    }

    public static boolean matchesCertificate(String host, X509Certificate x509Certificate) {
        AddressUtil addressUtil = AddressUtil.INSTANCE;
        if (addressUtil.isIpAddress(host)) {
            String canonicalHost = AddressUtil.canonicalize(host);
            if (canonicalHost == null) {
                return false;
            }
            // A certificate without IP names never matches an IP host.
            List subjectAltNames = getSubjectAltNames(x509Certificate, 7);
            if (subjectAltNames.isEmpty()) {
                return false;
            }
            Iterator it = subjectAltNames.iterator();
            while (it.hasNext()) {
                // Canonical forms are compared, so differently written forms of the same address
                // match; an entry that cannot be canonicalized compares as null and does not
                // match.
                if (canonicalHost.equals(AddressUtil.canonicalize((String) it.next()))) {
                    return true;
                }
            }
            return false;
        }
        if (isAscii(host)) {
            host = host.toLowerCase(Locale.US);
        }
        List subjectAltNames2 = getSubjectAltNames(x509Certificate, 2);
        if (subjectAltNames2.isEmpty()) {
            return false;
        }
        Iterator it2 = subjectAltNames2.iterator();
        while (it2.hasNext()) {
            String pattern = (String) it2.next();
            boolean matches = false;
            // Empty names, names starting with a dot and names ending in ".." never match on
            // either side.
            if (host.length() != 0 && !Strings.startsWith(host, ".", false) && !host.endsWith("..") && pattern != null && pattern.length() != 0 && !Strings.startsWith(pattern, ".", false) && !pattern.endsWith("..")) {
                // Both sides gain a trailing dot, so "example.com" and "example.com." compare
                // equal.
                String absoluteHost = !host.endsWith(".") ? host.concat(".") : host;
                if (!pattern.endsWith(".")) {
                    pattern = pattern.concat(".");
                }
                if (isAscii(pattern)) {
                    pattern = pattern.toLowerCase(Locale.US);
                }
                if (!Strings.contains(pattern, "*", false)) {
                    matches = absoluteHost.equals(pattern);
                } else if (Strings.startsWith(pattern, "*.", false) && Strings.indexOf(pattern, '*', 1, 4) == -1 && absoluteHost.length() >= pattern.length() && !"*.".equals(pattern)) {
                    String suffix = pattern.substring(1);
                    if (absoluteHost.endsWith(suffix)) {
                        int prefixLength = absoluteHost.length() - suffix.length();
                        // The wildcard stands for exactly one label.
                        if (prefixLength <= 0 || Strings.lastIndexOf(absoluteHost, '.', prefixLength - 1, 4) == -1) {
                            matches = true;
                        }
                    }
                }
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        // A host that is not ASCII is rejected without looking at the session.
        if (isAscii(host)) {
            try {
                // Only the first peer certificate is checked; an SSLException while reading the
                // certificates gives false.
                Certificate certificate = session.getPeerCertificates()[0];
                return matchesCertificate(host, (X509Certificate) certificate);
            } catch (SSLException e) {
                return false;
            }
        }
        return false;
    }
}
