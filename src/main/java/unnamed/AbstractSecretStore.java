/*
 * Base type for a secret store whose subclasses create, generate and load keys, encrypt, decrypt
 * and seal data, and read serialized values. Most operations take a completion object as their
 * last argument and return a plain Object. A new store starts unlocked, with a 5,000 ms timeout
 * that subclasses or callers can change.
 */
package unnamed;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public abstract class AbstractSecretStore {
  public long timeoutMillis;
  public boolean locked;

  public AbstractSecretStore() {
    this.timeoutMillis = 5_000;
  }

  public abstract Object create(AbstractChildJob completion);

  public abstract Object generate(int keySize, AbstractChildJob completion);

  public abstract Object load(KeyStore keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException;

  public abstract Object encrypt(byte[] plaintext, int offset, int length,
      ByteContinuation completion);

  public abstract Object decrypt(byte[] ciphertextArray,
      AbstractChildJob completion) throws IOException;

  public abstract Object seal(byte[] payload, AbstractChildJob completion);

  public abstract boolean isAvailable();

  public abstract Serializable readSerializable(
      int payloadSize, AbstractChildJob completion) throws IOException;

  public abstract Object fetch(KeyRequest keyRequest);
}
