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
 * Turns one TlsRecord into another. process declares the checked crypto and TLS failures, while
 * processUnchecked declares no checked exceptions.
 */
public interface CipherTransform {
    TlsRecord process(TlsRecord cipherBuffer) throws EOFException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException, TlsException;

    TlsRecord processUnchecked(TlsRecord cipherBuffer);
}
