/*
 * Checks a server's certificate list for a host through Android's X509TrustManagerExtensions and
 * returns the chain it verifies. A CertificateException comes back out as an
 * SSLPeerUnverifiedException that keeps the original as its cause. equals and hashCode depend only
 * on the identity of the wrapped trust manager, so two wrappers around the same manager are equal.
 */
package unnamed;

import android.net.http.X509TrustManagerExtensions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerWrapper extends TranslationRouteUtils {

    public final X509TrustManager trustManager;
    public final X509TrustManagerExtensions extensions;

    public TrustManagerWrapper(X509TrustManager x509TrustManager, X509TrustManagerExtensions x509TrustManagerExtensions) {
        this.trustManager = x509TrustManager;
        this.extensions = x509TrustManagerExtensions;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof TrustManagerWrapper) {
            if (((TrustManagerWrapper) obj).trustManager == trustManager) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final List filterItems(List list, String host) {
        // Both arguments are null-checked before the conversion.
        list.getClass();
        host.getClass();
        X509Certificate[] certificates = (X509Certificate[]) list.toArray(new X509Certificate[0]);
        try {
            // The auth type is always "RSA". The returned list is the verified chain from the
            // extensions, and it can differ from the input list.
            List<X509Certificate> trustedChain = extensions.checkServerTrusted(certificates, "RSA", host);
            trustedChain.getClass();
            return trustedChain;
        } catch (CertificateException e) {
            SSLPeerUnverifiedException unverifiedException = new SSLPeerUnverifiedException(e.getMessage());
            unverifiedException.initCause(e);
            // sneakyThrow always throws the checked exception unchecked; the outer throw only
            // tells Java that the method ends here.
            throw TrustManagerWrapper.<RuntimeException>sneakyThrow(unverifiedException);
        }
    }

    @Override
    public final int hashCode() {
        // Uses the identity hash of trustManager, so it agrees with equals.
        return System.identityHashCode(this.trustManager);
    }

    // Rethrows a checked exception without declaring it on the overriding method.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
