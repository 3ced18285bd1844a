/*
 * Gateway for encrypting and decrypting app strings: a KeyStoreHelper does the actual
 * cryptography, while this class gates those calls on a readiness relay and an error relay, and
 * during setup may migrate data left by older storage schemes. setupStorage, run by the
 * constructor and again by initialize, recreates both relays and the helper, checks the Android
 * keystore, runs migrateLegacyStorage on the io scheduler and then pushes true or false into the
 * ready relay. encrypt and decrypt read that relay and complete empty whenever it holds false or
 * any error has been recorded. The RSA private key, AES key and IV fields are filled only by
 * migration, to read legacy files.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import app.net.KeyStoreHelper;

import com.garvidor.library.Garvidor;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.exceptions.GarvidorCompositeException;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.storage.IPreferenceStorage;
import com.garvidor.library.storage.models.GarvidorDbParams;
import com.google.gson.Gson;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.ReplayRelay;

import dagger.Lazy;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class SecureStoreManager {
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Keystore alias of the legacy RSA key, which migration reads and which the third migration
     * path deletes; it is static and set by each constructor call, so the last construction wins
     * for all instances.
     */
    public static String storeName;
    /**
     * Name handed to KeyStoreHelper in setupStorage; the constructor assigns it before calling
     * setupStorage so the helper never gets an unset name.
     */
    public static String storeNameV2;

    public final Gson gson;
    /**
     * The legacy AES key and IV are decrypted from old files with privateKey during migration;
     * when the key or files are absent they are not loaded, which makes the session-file and
     * USER_SECURE migration paths yield false.
     */
    public SecretKey secretKey;
    public PrivateKey privateKey;
    public byte[] iv;
    /**
     * Failures from setup and from encrypt/decrypt, bounded to ten entries to match the array in
     * collectErrors; once it holds anything, encrypt and decrypt return empty until setupStorage
     * replaces the relay.
     */
    public ReplayRelay<Throwable> errors;
    /**
     * Latest setup outcome: true after setup completed, false after it failed, and no value while
     * setup is still running.
     */
    public BehaviorRelay<Boolean> readyRelay;
    /**
     * Subscription of the current setup chain; the next setupStorage call disposes it.
     */
    public Disposable initDisposable;

    public KeyStoreHelper keyStoreHelper;

    public File sessionFile;

    /**
     * True only when setup succeeded and no error has been recorded since; encrypt uses it to
     * complete empty instead of calling the helper.
     */
    private boolean isReadyForEncrypt(Boolean ready) {
        return ready && !errors.hasValue();
    }

    /**
     * Passes the flag through unchanged; because it runs inside fromCallable, ensureKeys executes
     * at subscription, after the keystore check has already been made.
     */
    private Boolean resetStorage(boolean result) {
        keyStoreHelper.ensureKeys();
        return result;
    }

    /**
     * The keystore lookup runs immediately on the calling thread, not on subscription; only
     * ensureKeys is deferred. Any exception while loading the keystore or reading the entry counts
     * as no key, so the result is true and setupStorage takes the unconditional migration branch.
     */
    public final Single<Boolean> hasNoStoredKeys() {
        boolean hasKey;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            hasKey = ks.containsAlias(keyStoreHelper.alias) && keyStoreHelper.getKeyEntry(ks) != null;
        } catch (Exception e) {
            hasKey = false;
        }
        boolean noKeys = !hasKey;
        return Single.fromCallable(() -> resetStorage(noKeys));
    }

    /**
     * Same rule as isReadyForEncrypt, applied by decrypt.
     */
    private boolean isReadyForDecrypt(Boolean ready) {
        return ready && !errors.hasValue();
    }

    /**
     * Order matters: legacy files and the current helper's key entry and stored key are removed
     * before setupStorage, so the new setup cannot migrate from those files. The returned Single
     * reads the relays of that new setup: it succeeds with true once setup reports ready, and
     * fails with NoSuchElementException if an error is recorded first, because takeUntil then ends
     * the stream empty.
     */
    public Single<Boolean> initialize(Context context, Lazy<IPreferenceStorage> prefs) {
        deleteLegacyFiles(context);
        keyStoreHelper.deleteKeyEntry();
        keyStoreHelper.deleteStoredKey();
        try {
            setupStorage(context, prefs);
            return readyRelay
                    .filter(isReady -> isReady)
                    .takeUntil(errors)
                    .firstOrError();
        } catch (Exception e) {
            // Only synchronous failures from setupStorage land here; the error is whatever
            // collectErrors assembles from the fresh error relay.
            return Single.error(collectErrors());
        }
    }

    @Inject
    public SecureStoreManager(Context context, Gson gsonInstance, Lazy<IPreferenceStorage> prefs) {
        storeName = context.getPackageName() + ".garvidor";
        storeNameV2 = context.getPackageName() + ".garvidor_v2";
        gson = gsonInstance;
        setupStorage(context, prefs);
    }

    /**
     * Only the first readiness value counts. Example: ready true with no recorded errors gives the
     * Base64 NO_WRAP text of the helper's encryption of the UTF-8 bytes; ready false or a recorded
     * error gives an empty Maybe. A failure is appended to the error relay and also surfaces as
     * empty, so later calls stay empty too.
     */
    public Maybe<String> encrypt(String dec) {
        return readyRelay
                .firstElement()
                .filter(this::isReadyForEncrypt)
                .flatMapSingleElement(ready -> keyStoreHelper.encrypt(dec.getBytes(utf8Charset)).map(b -> Base64.encodeToString(b, Base64.NO_WRAP)))
                .doOnError(throwable -> errors.accept(throwable))
                .onErrorComplete();
    }

    /**
     * Mirror of encrypt, with Base64 NO_WRAP decoded before the helper decrypts; invalid Base64 is
     * recorded as an error and yields empty. A zero-length plaintext completes empty instead of
     * emitting an empty string, so callers see the same result as for a store that is not ready.
     */
    public Maybe<String> decrypt(String enc) {
        return readyRelay
                .firstElement()
                .filter(this::isReadyForDecrypt)
                .flatMapSingleElement(ready -> keyStoreHelper.decrypt(Base64.decode(enc, Base64.NO_WRAP)))
                .flatMap(decoded -> Maybe.<String>create(emitter -> {
                    if (decoded.length == 0) {
                        emitter.onComplete();
                    } else {
                        emitter.onSuccess(new String(decoded, utf8Charset));
                    }
                }))
                .doOnError(throwable -> errors.accept(throwable))
                .onErrorComplete();
    }

    /**
     * Called by initialize before setup and after any successful migration; a file that is absent
     * or cannot be deleted is simply left.
     */
    public final void deleteLegacyFiles(Context context) {
        // delete legacy/old files, if existing, ignore errors
        File rootFolder = context.getFilesDir();
        File secretKeyFile = new File(rootFolder, "garvidor_k");
        if (secretKeyFile.exists()) {
            //noinspection ResultOfMethodCalledIgnored
            secretKeyFile.delete();
        }
        File ivFile = new File(rootFolder, "garvidor_iv");
        if (ivFile.exists()) {
            //noinspection ResultOfMethodCalledIgnored
            ivFile.delete();
        }

        File sessionFile = new File(rootFolder, "garvidor_s");
        if (sessionFile.exists()) {
            //noinspection ResultOfMethodCalledIgnored
            sessionFile.delete();
        }
    }

    public final void setupStorage(Context context, Lazy<IPreferenceStorage> prefs) {
        // The size-bounded replay relay keeps at most ten errors, so collectErrors never sees more
        // than its array holds.
        errors = ReplayRelay.createWithSize(10);
        readyRelay = BehaviorRelay.create();
        // This setup's chain reports into these relays, even after a later setupStorage replaced
        // the fields.
        final ReplayRelay<Throwable> setupErrors = errors;
        final BehaviorRelay<Boolean> setupReady = readyRelay;
        // Stops the previous setup chain so its result no longer reaches the library callback;
        // that chain's relays are left as they were.
        if (initDisposable != null && !initDisposable.isDisposed()) {
            initDisposable.dispose();
        }

        keyStoreHelper = new KeyStoreHelper(context, prefs, storeNameV2);

        // The key check happens here on the calling thread; everything after it, including
        // ensureKeys and migration, runs on the io scheduler.
        initDisposable = hasNoStoredKeys()
                .flatMapCompletable(result -> {
                    // sessionFile has to be set before migration, because readParams and the
                    // session-file migration path read it.
                    sessionFile = new File(context.getFilesDir(), "garvidor_s");
                    if (result) {
                        // no key was stored before: migrate any legacy storage
                        return migrateLegacyStorage(context, prefs.get());
                    } else {
                        // migrate only if a user is stored or a legacy session file exists
                        return prefs.get()
                                .getPreference("USER", User.class)
                                .map(user -> user != null)
                                .toSingle(false)
                                .flatMapCompletable(hasUser -> {
                                    // Example: a key already exists, no USER preference is stored
                                    // and no session file exists, so no migration runs and setup
                                    // reports ready right away.
                                    if (hasUser || sessionFile.exists()) {
                                        return migrateLegacyStorage(context, prefs.get());
                                    } else {
                                        return Completable.complete();
                                    }
                                });
                    }
                })
                .doOnEvent(error -> {
                    // The error is recorded before ready is set to false, so a reader that sees
                    // false also finds the error relay non-empty.
                    if (error != null) {
                        setupErrors.accept(error);
                        Timber.e(error, "SecureStoreManager: can't init!");
                    }
                    setupReady.accept(error == null);
                })
                .andThen(readyRelay
                        .filter(ready -> ready)
                        .takeUntil(errors)
                        .firstOrError())
                .subscribeOn(Schedulers.io())
                .subscribe(ready -> {
                    // On success the library's secure-credentials callback, if registered,
                    // receives true; on failure it receives the collectErrors result, read from
                    // the current error relay.
                    Callback<Boolean> cb = Garvidor.getInstance().getSecureCredentialsStoreCallback();
                    if (cb != null) {
                        cb.success(true);
                    }
                }, throwable -> {
                    Callback<Boolean> cb = Garvidor.getInstance().getSecureCredentialsStoreCallback();
                    if (cb != null) {
                        cb.failure(collectErrors());
                    }
                });
    }

    /**
     * Copies up to ten recorded errors and folds them: none gives UnknownError, one is returned as
     * it is, and two or more become one GarvidorCompositeException. Example: if the relay holds
     * two errors, the list gets both and a composite is returned.
     */
    public final Throwable collectErrors() {
        final int size = 10;
        Throwable[] values = new Throwable[size];
        // getValues fills the passed array when it is large enough and leaves the remaining slots
        // null, which the loop skips.
        values = errors.getValues(values);
        ArrayList<Throwable> list = new ArrayList<>();
        for (int i = 0; i < size; i += 1) {
            if (values[i] != null) {
                list.add(values[i]);
            }
        }
        if (list.size() > 1) {
            return new GarvidorCompositeException(list);
        } else if (list.size() > 0) {
            return list.get(0);
        } else {
            return new UnknownError();
        }
    }

    /*
     * RSA file decryption
     */

    /**
     * Decrypts a file using the RSA private key
     *
     * @param file file to read
     * @return the decrypted data
     * @throws Exception if failed
     */
    public final byte[] decryptFile(File file) throws Exception {
        // Both branches decrypt with RSA/ECB/PKCS1Padding and the private key found by
        // migrateLegacyStorage, which must already be set; only the JCA provider differs, chosen
        // by whether the API level is below Android M. An empty result throws, so a blank file
        // counts as a failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            output.init(Cipher.DECRYPT_MODE, privateKey);
            try (CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(file), output)) {
                byte[] bytes = readAllBytes(cipherInputStream);
                if (bytes.length <= 0) {
                    throw new IllegalStateException(file.toString() + " is empty!");
                }
                return bytes;
            }
        } else {
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
            output.init(Cipher.DECRYPT_MODE, privateKey);
            try (CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(file), output)) {
                byte[] bytes = readAllBytes(cipherInputStream);
                if (bytes.length <= 0) {
                    throw new IllegalStateException(file.toString() + " is empty!");
                }
                return bytes;
            }
        }
    }

    /*
     * I/O methods
     */

    public final byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Copies in 1 KB chunks until read returns -1. Example: a 2500-byte stream reads 1024,
        // 1024 and 452 bytes, then ends. The caller owns and closes the stream.
        byte[] buffer = new byte[1024];
        int bytesRead;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        while ((bytesRead = inputStream.read(buffer)) > 0) {
            byteOutput.write(buffer, 0, bytesRead);
        }

        return byteOutput.toByteArray();
    }

    public final Completable migrateLegacyStorage(Context context, IPreferenceStorage storage) {
        // Deferred so that keystore access and file reads happen at subscription, on the io thread
        // of setupStorage's chain.
        return Completable.defer(() -> {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // From Android P the private key is read directly with getKey; earlier versions go
            // through the entry API instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                privateKey = (PrivateKey) ks.getKey(storeName, null);
            } else {
                // noinspection deprecation
                KeyStore.PrivateKeyEntry entry = null;

                try {
                    // noinspection deprecation
                    entry = (KeyStore.PrivateKeyEntry) ks.getEntry(storeName, null);
                } catch (NullPointerException ignored) {
                    // getEntry may throw a NullPointerException, treated as a missing entry
                }
                if (entry != null) {
                    privateKey = entry.getPrivateKey();
                }
            }

            // Without the legacy RSA key nothing is decrypted here.
            if (privateKey != null) {
                File secretKeyFile = new File(context.getFilesDir(), "garvidor_k");
                if (secretKeyFile.exists()) {
                    byte[] sk = decryptFile(secretKeyFile);
                    secretKey = new SecretKeySpec(sk, 0, sk.length, "AES");
                }
                File ivFile = new File(context.getFilesDir(), "garvidor_iv");
                if (ivFile.exists()) {
                    iv = decryptFile(ivFile);
                }
            }

            // Garvidor 9.1.x
            Single<Boolean> legacySession911 = Single.fromCallable(() -> secretKey != null && iv != null && sessionFile.exists())
                        .filter(ready -> ready)
                        .flatMapSingle(ready -> readParams())
                        .filter(params -> params != null)
                        .flatMapSingle(params -> {
                            // first write user in USER_SECURE
                            Single<Boolean> put1;
                            // A missing user or domain counts as written, so a session file
                            // holding only a domain still migrates, and the file is deleted.
                            if (params.user == null) {
                                put1 = Single.just(true);
                            } else {
                                put1 = storage.putEncryptedPreference("USER_SECURE", params.user.toNewUserModel());
                            }
                            // then write the domain in DOMAIN
                            Single<Boolean> put2;
                            if (params.brandDomain == null) {
                                put2 = Single.just(true);
                            } else {
                                put2 = storage.putPreference("DOMAIN", params.brandDomain);
                            }

                            // Writes user then domain, and is true only if both succeed. The final
                            // result is whether both succeeded and the session file was then
                            // deleted; a failed write keeps the file.
                            return Single.concat(put1, put2).all(result -> result);
                        })
                        .map(result -> result && sessionFile.delete());

            //noinspection unchecked,rawtypes
            final List<Single<Boolean>> all = Arrays.asList(
                    // Garvidor 9.1.x
                    legacySession911
                        .onErrorReturnItem(false)
                        .doOnSuccess(result -> {
                            if (result) {
                                Timber.d("Migrated secure storage from Garvidor 9.1.x");
                            }
                        }),

                    // Garvidor 10.0.x
                    storage.getPreference("USER", User.class)
                        .flatMapSingle(user -> storage.putEncryptedPreference("USER_SECURE", user))
                        .onErrorReturnItem(false)
                        .doOnSuccess(result -> {
                            if (result) {
                                Timber.d("Migrated secure storage from Garvidor 10.0.x");
                            }
                        }),

                    // Garvidor 10.2.8
                    storage.getPreference("USER_SECURE", String.class)
                        .filter(src -> secretKey != null && iv != null)
                        .map(data -> {
                            // Decodes the stored text with the legacy AES/CBC key and IV; any
                            // decryption failure becomes null and is filtered out, so text that
                            // does not decrypt with the legacy key is not rewritten and this path
                            // yields false.
                            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                            try {
                                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                                byte[] dec = cipher.doFinal(bytes);
                                return new String(dec, utf8Charset);
                            } catch (Exception e) {
                                return null;
                            }
                        })
                        .filter(src -> src != null)
                        .map(src -> gson.fromJson(src, User.class))
                        .flatMapSingle(user -> storage.putEncryptedPreference("USER_SECURE", user))
                        .onErrorReturnItem(false)
                        .doOnSuccess(result -> {
                            if (result) {
                                // The legacy RSA key entry is removed only on this path, after the
                                // user has been rewritten.
                                ks.deleteEntry(storeName);
                                Timber.d("Migrated secure storage from Garvidor 10.2.8");
                            }
                        })
            );

            // concat subscribes the three paths one after another, and any stops at the first
            // true, so later paths don't run. Example: if the session-file path writes the user,
            // the USER and USER_SECURE paths are skipped. Each path turns an error or empty result
            // into false, because flatMapSingle on an empty Maybe fails and onErrorReturnItem maps
            // that failure to false.
            return Single.concat(all)
                    .any(result -> result)
                    .flatMapCompletable(migration -> {
                        // After any successful path the legacy files and the USER preference are
                        // removed; with no success nothing is deleted, and onErrorComplete keeps
                        // failures here from failing setup.
                        if (migration) {
                            deleteLegacyFiles(context);
                            return storage.removePreference("USER").ignoreElement();
                        }
                        return Completable.complete();
                    })
                    .onErrorComplete();
        });
    }

    /**
     * Never emits null: an empty session file yields a default GarvidorDbParams, while a missing
     * file, a decryption failure or bad JSON is emitted as an error. It relies on sessionFile,
     * secretKey and iv as set by setupStorage and migration.
     */
    public final Single<GarvidorDbParams> readParams() {
        return Single.create(emitter -> {
            Throwable error = null;
            GarvidorDbParams params = null;

            // read the legacy session file containing user and domain
            try (FileInputStream fis = new FileInputStream(sessionFile)) {
                byte[] bytes = readAllBytes(fis);
                if (bytes.length > 0) {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                    byte[] dec = cipher.doFinal(bytes);
                    params = gson.fromJson(new String(dec, utf8Charset), GarvidorDbParams.class);
                }
            } catch (Throwable e) {
                error = e;
            }

            if (error != null) {
                emitter.onError(error);
            } else {
                if (params == null) {
                    params = new GarvidorDbParams();
                }
                emitter.onSuccess(params);
            }
        });
    }
}
