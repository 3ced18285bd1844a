package app.net;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.garvidor.library.exceptions.CryptoException;
import com.garvidor.library.exceptions.IncompatibleDeviceException;
import com.garvidor.library.storage.IPreferenceStorage;

import dagger.Lazy;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Keys for the secure store. An RSA key pair lives in the Android Keystore under alias; it wraps
 * an AES key that is kept, RSA-encrypted and Base64 encoded, in the preferences. Data is
 * encrypted with that AES key in GCM mode, as the IV followed by the ciphertext and tag.
 * Needs API 23. Failures are unchecked: IncompatibleDeviceException when the keys cannot be set
 * up, CryptoException when encrypting or decrypting fails.
 */
public class KeyStoreHelper {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int RSA_KEY_SIZE = 2048;
    private static final int AES_KEY_SIZE = 256;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * The keystore alias of the key pair, which is the store name.
     */
    public final String alias;

    private final Lazy<IPreferenceStorage> prefs;
    private final String storedKeyName;
    private final SecureRandom random = new SecureRandom();

    /**
     * The unwrapped AES key, set by ensureKeys or on first use and cleared by the deletes.
     */
    private volatile SecretKey secretKey;

    /**
     * The context is not needed by the API 23 keystore; it is taken for the caller's signature.
     */
    public KeyStoreHelper(Context context, Lazy<IPreferenceStorage> prefs, String storeName) {
        this.prefs = prefs;
        this.alias = storeName;
        this.storedKeyName = storeName + "_key";
    }

    /**
     * Creates the key pair if the keystore has none, and a stored AES key if none can be read
     * with the key pair. A new key pair always gets a new AES key, so data encrypted before can no
     * longer be decrypted. Blocks on the preferences, so it must not run on the main thread.
     */
    public void ensureKeys() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new IncompatibleDeviceException(
                    "The secure store needs Android Keystore keys from API 23", null);
        }
        try {
            KeyStore keyStore = loadKeyStore();
            KeyStore.PrivateKeyEntry entry = keyStore.containsAlias(alias) ? getKeyEntry(keyStore) : null;
            SecretKey key = null;
            if (entry == null) {
                generateKeyPair();
                entry = getKeyEntry(keyStore);
                if (entry == null) {
                    throw new KeyStoreException("No key entry for " + alias + " after generation");
                }
            } else {
                key = readStoredKey(entry);
            }
            if (key == null) {
                key = storeNewKey(entry);
            }
            secretKey = key;
        } catch (GeneralSecurityException | IOException e) {
            throw new IncompatibleDeviceException(e);
        }
    }

    /**
     * The key pair entry under alias, or null if there is none or it holds no private key.
     */
    public KeyStore.PrivateKeyEntry getKeyEntry(KeyStore keyStore) throws GeneralSecurityException {
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            return (KeyStore.PrivateKeyEntry) entry;
        }
        return null;
    }

    /**
     * Removes the key pair from the keystore. Failures are logged and ignored.
     */
    public void deleteKeyEntry() {
        secretKey = null;
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (GeneralSecurityException | IOException e) {
            Timber.w(e, "KeyStoreHelper: can't delete key entry %s", alias);
        }
    }

    /**
     * Removes the wrapped AES key from the preferences, waiting for the removal so that a later
     * ensureKeys cannot race with it. Failures are logged and ignored.
     */
    public void deleteStoredKey() {
        secretKey = null;
        try {
            prefs.get()
                    .removePreference(storedKeyName)
                    .subscribeOn(Schedulers.io())
                    .blockingGet();
        } catch (RuntimeException e) {
            Timber.w(e, "KeyStoreHelper: can't delete stored key %s", storedKeyName);
        }
    }

    /**
     * Deferred to subscription. Emits a fresh random IV followed by the ciphertext and GCM tag.
     */
    public Single<byte[]> encrypt(byte[] data) {
        return Single.defer(this::getSecretKey).map(key -> {
            try {
                byte[] iv = new byte[IV_LENGTH];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
                byte[] encrypted = cipher.doFinal(data);
                byte[] result = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, result, 0, iv.length);
                System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
                return result;
            } catch (GeneralSecurityException e) {
                throw new CryptoException("Encryption failed", e);
            }
        });
    }

    /**
     * Reverses encrypt. Input that is too short or fails authentication is a CryptoException.
     */
    public Single<byte[]> decrypt(byte[] data) {
        return Single.defer(this::getSecretKey).map(key -> {
            if (data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
                throw new CryptoException("Encrypted data is too short: " + data.length + " bytes", null);
            }
            try {
                Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
                return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("Decryption failed", e);
            }
        });
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    private void generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(RSA_KEY_SIZE)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        generator.generateKeyPair();
        Timber.d("KeyStoreHelper: generated key pair %s", alias);
    }

    /**
     * A new AES key, wrapped with the entry's public key and written to the preferences.
     */
    private SecretKey storeNewKey(KeyStore.PrivateKeyEntry entry) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(AES_KEY_SIZE, random);
        SecretKey key = generator.generateKey();
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
        String wrapped = Base64.encodeToString(cipher.doFinal(key.getEncoded()), Base64.NO_WRAP);
        prefs.get().putPreference(storedKeyName, wrapped).blockingGet();
        Timber.d("KeyStoreHelper: stored a new key for %s", alias);
        return key;
    }

    /**
     * The stored AES key, or null if there is none or the entry cannot unwrap it.
     */
    private SecretKey readStoredKey(KeyStore.PrivateKeyEntry entry) {
        String wrapped = prefs.get().getPreference(storedKeyName, String.class).blockingGet();
        if (wrapped == null) {
            return null;
        }
        try {
            return unwrap(entry, wrapped);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.w(e, "KeyStoreHelper: can't read stored key for %s, replacing it", alias);
            return null;
        }
    }

    private SecretKey unwrap(KeyStore.PrivateKeyEntry entry, String wrapped) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
        byte[] raw = cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP));
        return new SecretKeySpec(raw, "AES");
    }

    /**
     * The cached AES key, or the stored one unwrapped; fails with CryptoException if either the
     * key pair or the stored key is missing or unusable.
     */
    private Single<SecretKey> getSecretKey() {
        SecretKey cached = secretKey;
        if (cached != null) {
            return Single.just(cached);
        }
        return prefs.get()
                .getPreference(storedKeyName, String.class)
                .switchIfEmpty(Single.error(() -> new CryptoException("No stored key for " + alias, null)))
                .map(wrapped -> {
                    try {
                        KeyStore.PrivateKeyEntry entry = getKeyEntry(loadKeyStore());
                        if (entry == null) {
                            throw new CryptoException("No key entry for " + alias, null);
                        }
                        SecretKey key = unwrap(entry, wrapped);
                        secretKey = key;
                        return key;
                    } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
                        throw new CryptoException("Can't read the stored key for " + alias, e);
                    }
                });
    }
}
