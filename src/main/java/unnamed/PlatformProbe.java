package unnamed;

import org.conscrypt.Conscrypt;

/**
 * Tells whether the Conscrypt on the class path is new enough (2.1.0 or later) for the socket
 * adapter's calls.
 */
public final class PlatformProbe {
    private PlatformProbe() {
    }

    public static boolean isPresent() {
        Conscrypt.Version version = Conscrypt.version();
        if (version.major() != 2) {
            return version.major() > 2;
        }
        if (version.minor() != 1) {
            return version.minor() > 1;
        }
        return version.patch() >= 0;
    }
}
