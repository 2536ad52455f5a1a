package unnamed;

import kotlinx.coroutines.channels.ReceiveChannel;

/**
 * State of a TLS client session that ConnectionLoop reads handshakes from and writes records for:
 * the incoming records, the running handshake digest, and the cipher that is used once
 * ChangeCipherSpec has gone out.
 */
public final class TlsSession {
    public ReceiveChannel<TlsRecord> input;
    public BufferWriter digest;
    public CipherTransform cipher;
    public boolean useCipher;
}
