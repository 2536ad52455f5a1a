/*
 * Groups certificates by their subject `X500Principal`, keeping each subject's certificates in a
 * `LinkedHashSet`. Subjects and certificates keep the order they were passed in, and equal
 * certificates collapse into one. Empty input gives an empty map.
 */
package unnamed;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertificateIndex {
    /**
     * Maps each subject to a set of its certificates. Map and set equality ignore insertion order,
     * so two indexes built from the same certificates in a different order are equal.
     */
    public final LinkedHashMap certificatesBySubject;

    public CertificateIndex(X509Certificate... certificates) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (X509Certificate x509Certificate : certificates) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Object certificateSet = linkedHashMap.get(subjectX500Principal);
            if (certificateSet == null) {
                certificateSet = new LinkedHashSet();
                linkedHashMap.put(subjectX500Principal, certificateSet);
            }
            ((Set) certificateSet).add(x509Certificate);
        }
        this.certificatesBySubject = linkedHashMap;
    }

    @Override
    public final boolean equals(Object other) {
        // Equality rests only on the map contents, and `hashCode` uses the same map, so the two
        // stay consistent.
        return other == this || ((other instanceof CertificateIndex) && Preconditions.areEqual(((CertificateIndex) other).certificatesBySubject, this.certificatesBySubject));
    }

    @Override
    public final int hashCode() {
        return this.certificatesBySubject.hashCode();
    }
}
