package unnamed;

import javax.crypto.Cipher;

/**
 * The cipher of a TLS record being sealed; its IV is written ahead of the encrypted bytes.
 */
public final class CipherHolder {
    public final Cipher cipher;

    public CipherHolder(Cipher cipher) {
        this.cipher = cipher;
    }
}
