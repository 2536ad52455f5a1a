/*
 * Registers an in-memory security provider under the name AndroidKeyStore with two services: an
 * AES KeyGenerator and a KeyStore. Both share one static map from alias to secret key, and every
 * access to it holds the class lock. Keys generated with an alias are put in the map, and the
 * KeyStore reads, lists, sets and deletes entries there. install() must run before code asks for
 * the provider, and each call swaps in a new provider with an emptied map.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * The device's "AndroidKeyStore" provider, which Robolectric lacks: AES keys made by its
 * KeyGenerator are kept in memory under their alias and read back through its KeyStore.
 */
final class FakeAndroidKeyStore extends Provider {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every Generator and Store instance, and by install(), which clears it while
     * holding the same class lock the services use.
     */
    static final Map<String, SecretKey> KEYS = new HashMap<>();

    FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "test stand-in for the device key store");
        // Each service is named by its class and created by reflection when asked for, which is
        // why Generator and Store are public static nested classes with the implicit no-argument
        // constructor.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
    }

    /** Installs a fresh, empty key store (one per started app). */
    static synchronized void install() {
        // Removing by name first leaves only one provider called AndroidKeyStore registered.
        // Without it, addProvider would return -1 and keep the old instance.
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
        Security.addProvider(new FakeAndroidKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        /**
         * Key length in bits, 256 unless an init call sets another; alias stays null when only a
         * key size is given, and then generated keys are not stored.
         */
        private int bits = 256;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Alias and size come from the spec; the key-size-only init below changes the size but
            // keeps whatever alias an earlier spec set.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // A size of zero or less in the spec falls back to 256 bits.
            bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            bits = keysize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // bits / 8 bytes of random key material: 256 bits gives a 32-byte key, 128 gives 16.
            byte[] bytes = new byte[bits / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            synchronized (FakeAndroidKeyStore.class) {
                // A later key under the same alias replaces the earlier one; the key is returned
                // whether or not it was stored.
                if (alias != null) KEYS.put(alias, key);
            }
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an alias never stored gives null.
            synchronized (FakeAndroidKeyStore.class) {
                return KEYS.get(alias);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            synchronized (FakeAndroidKeyStore.class) {
                // Password and chain are ignored, and the entry overwrites any key already under
                // that alias.
                KEYS.put(alias, (SecretKey) key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (FakeAndroidKeyStore.class) {
                KEYS.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (FakeAndroidKeyStore.class) {
                // The aliases are copied into a list under the lock, so the enumeration does not
                // change when keys are added or removed later.
                return Collections.enumeration(new java.util.ArrayList<>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (FakeAndroidKeyStore.class) {
                return KEYS.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (FakeAndroidKeyStore.class) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry is a key entry, so this is the same as containing the alias.
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Storing and loading do nothing: nothing is written to the stream, and load(null), which
         * KeyStore requires before use, keeps the keys already in the map.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
