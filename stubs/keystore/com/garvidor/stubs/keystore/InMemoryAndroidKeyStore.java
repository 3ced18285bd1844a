// A stand-in for the Android Keystore device facility, for running under Robolectric, which has
// no "AndroidKeyStore" provider. It serves the keystore itself and RSA key pair generation from a
// KeyGenParameterSpec; the keys are ordinary software keys kept in memory, so the JDK's and
// Conscrypt's ciphers accept them. Call install() before the code under test touches the keystore.
package com.garvidor.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "AndroidKeyStore" provider stand-in. Entries are shared by every KeyStore instance in this
 * class loader and survive load(null), as on a device; wipe() empties them between tests.
 */
public final class InMemoryAndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;

    private static final Map<String, StoredEntry> ENTRIES = new ConcurrentHashMap<>();

    public InMemoryAndroidKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        // Only KeyStore and RSA KeyPairGenerator are served; the real AndroidKeyStore provider
        // also offers EC key pair generation and AES and HMAC key generators, so asking this
        // provider for those fails with NoSuchAlgorithmException.
        putService(new StandInService(this, "KeyStore", NAME, InMemoryKeyStoreSpi.class.getName()));
        putService(new StandInService(this, "KeyPairGenerator", "RSA", RsaKeyPairGeneratorSpi.class.getName()));
    }

    /**
     * Registers the provider once. A stand-in registered from another class loader (an earlier
     * Robolectric sandbox) is replaced, so the generators see this loader's KeyGenParameterSpec.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current instanceof InMemoryAndroidKeyStore) {
            return;
        }
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new InMemoryAndroidKeyStore());
    }

    /**
     * Removes every entry, like a device with a wiped keystore.
     */
    public static void wipe() {
        ENTRIES.clear();
    }

    /**
     * Creates the services' engines directly, without reflection.
     */
    private static final class StandInService extends Service {
        StandInService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    return new InMemoryKeyStoreSpi();
                case "KeyPairGenerator":
                    return new RsaKeyPairGeneratorSpi();
                default:
                    throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm());
            }
        }
    }

    private static final class StoredEntry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        StoredEntry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain == null ? null : chain.clone();
        }
    }

    /**
     * Key entries only; there are no passwords and nothing is read from or written to streams.
     */
    public static final class InMemoryKeyStoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredEntry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
                throw new KeyStoreException("A private key needs a certificate chain");
            }
            ENTRIES.put(alias, new StoredEntry(key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Trusted certificate entries are refused here, while the real Android Keystore stores
            // them; as a result engineIsCertificateEntry is always false and engineIsKeyEntry is
            // true for every stored alias.
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, StoredEntry> entry : ENTRIES.entrySet()) {
                Certificate[] chain = entry.getValue().chain;
                if (chain != null && chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("The keystore cannot be written to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("The keystore cannot be read from a stream");
            }
        }

        /**
         * Without a password, unlike the default, which needs one for key entries.
         */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            StoredEntry entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain);
            }
            if (entry.key instanceof javax.crypto.SecretKey) {
                return new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) entry.key);
            }
            return null;
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
                throws KeyStoreException {
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry privateEntry = (KeyStore.PrivateKeyEntry) entry;
                engineSetKeyEntry(alias, privateEntry.getPrivateKey(), null, privateEntry.getCertificateChain());
            } else if (entry instanceof KeyStore.SecretKeyEntry) {
                engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
            } else {
                throw new KeyStoreException("Unsupported entry: " + entry);
            }
        }
    }

    /**
     * Generates with the first other provider's RSA generator and stores the pair under the
     * spec's alias, with a stand-in certificate carrying the public key.
     */
    public static final class RsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
        private static final int DEFAULT_KEY_SIZE = 2048;

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
            }
            // Of the spec, only the key size and alias are read; purposes, paddings, digests and
            // user-authentication settings are never enforced, unlike a device keystore, which
            // refuses key uses the spec does not authorize.
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_KEY_SIZE;
            KeyPairGenerator delegate = delegate();
            if (random != null) {
                delegate.initialize(keySize, random);
            } else {
                delegate.initialize(keySize);
            }
            KeyPair pair = delegate.generateKeyPair();
            ENTRIES.put(spec.getKeystoreAlias(), new StoredEntry(pair.getPrivate(),
                    new Certificate[] {new StandInCertificate(pair.getPublic())}));
            return pair;
        }

        private static KeyPairGenerator delegate() {
            for (Provider provider : Security.getProviders("KeyPairGenerator.RSA")) {
                if (!NAME.equals(provider.getName())) {
                    try {
                        return KeyPairGenerator.getInstance("RSA", provider);
                    } catch (NoSuchAlgorithmException ignored) {
                        // try the next provider
                    }
                }
            }
            throw new IllegalStateException("No other provider generates RSA key pairs");
        }
    }

    /**
     * Only carries the public key, as the device's self-signed certificate would; it cannot be
     * verified, and its encoding is the public key's.
     */
    public static final class StandInCertificate extends Certificate {
        private static final long serialVersionUID = 1L;

        private final PublicKey publicKey;

        StandInCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // Unlike a device certificate, this encoding is the public key's, not a DER
            // certificate, so a CertificateFactory cannot parse it and verify always throws.
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws java.security.SignatureException {
            throw new java.security.SignatureException("A stand-in certificate cannot be verified");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws java.security.SignatureException {
            throw new java.security.SignatureException("A stand-in certificate cannot be verified");
        }

        @Override
        public String toString() {
            return "StandInCertificate[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
