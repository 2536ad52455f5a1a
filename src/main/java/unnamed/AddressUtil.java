package unnamed;

import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Host name and IP address checks used when matching certificates and parsing URLs.
 */
public final class AddressUtil {
    public static final AddressUtil INSTANCE = new AddressUtil();

    /** True for a dotted IPv4 address or an IPv6 address with or without brackets. */
    public final boolean isIpAddress(String host) {
        String text = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        if (text.indexOf(':') != -1) {
            return text.matches("[0-9A-Fa-f:.]+(%.*)?");
        }
        return text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    }

    /**
     * Lower-cased ASCII form of a host name, or the standard text form of an IP address. Returns
     * null for a host that can't be used, such as one with spaces or an unknown IP form.
     */
    public static String canonicalize(String host) {
        if (INSTANCE.isIpAddress(host)) {
            String text = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
            try {
                // A literal address is parsed without any lookup.
                String address = InetAddress.getByName(text).getHostAddress();
                int scope = address.indexOf('%');
                return scope == -1 ? address : address.substring(0, scope);
            } catch (UnknownHostException e) {
                return null;
            }
        }
        try {
            String ascii = IDN.toASCII(host).toLowerCase(Locale.US);
            if (ascii.isEmpty()) {
                return null;
            }
            for (int i = 0; i < ascii.length(); i++) {
                char c = ascii.charAt(i);
                if (c <= ' ' || c >= 127 || " #%/:?@[\\]".indexOf(c) != -1) {
                    return null;
                }
            }
            return ascii;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
