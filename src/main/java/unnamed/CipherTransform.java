package unnamed;

import java.io.EOFException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Turns one CipherBuffer into another. process declares the checked crypto and TLS failures, while
 * processUnchecked declares no checked exceptions.
 */
public interface CipherTransform {
    CipherBuffer process(CipherBuffer cipherBuffer) throws EOFException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException, TlsException;

    CipherBuffer processUnchecked(CipherBuffer cipherBuffer);
}
