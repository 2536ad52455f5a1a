/*
 * Bundles a server public key with a client key pair as an immutable value whose equality, hash
 * and text form are built from all three keys.
 */
package unnamed;

import java.security.PrivateKey;
import java.security.PublicKey;

public final class EncryptionInfo {

    public final PublicKey serverPublic;

    public final PublicKey clientPublic;

    public final PrivateKey clientPrivate;

    public EncryptionInfo(PublicKey serverPublic,
                          PublicKey clientPublic,
                          PrivateKey clientPrivate) {
        this.serverPublic = serverPublic;
        this.clientPublic = clientPublic;
        this.clientPrivate = clientPrivate;
    }

    @Override
    public final String toString() {
        return "EncryptionInfo(serverPublic=" + serverPublic + ", clientPublic=" + clientPublic + ", clientPrivate=" + clientPrivate + ")";
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination: component hashes 1, 2 and 3 give (1*31+2)*31+3 =
        // 1026. Matches equals, which compares the same three keys; a null key throws
        // NullPointerException here and in equals.
        return (((this.serverPublic.hashCode() * 31) + this.clientPublic.hashCode()) * 31) + this.clientPrivate.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        // The identity check answers true at once; any object that is not an EncryptionInfo,
        // including null, is unequal.
        if (this != other) {
            if (other instanceof EncryptionInfo) {
                EncryptionInfo that = (EncryptionInfo) other;
                if (this.serverPublic.equals(that.serverPublic) && this.clientPublic.equals(that.clientPublic) && this.clientPrivate.equals(that.clientPrivate)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
