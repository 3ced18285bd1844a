/*
 * Each test wipes the in-memory key store, starts the library through KeystoreApp and reaches into
 * ApplicationComponentImpl to use UserManager and DbManager directly. Answers to library callbacks
 * come back through AwaitingCallback, which idles the main looper until exactly one answer
 * arrives.
 */
package com.garvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.di.ApplicationComponentImpl;
import app.net.AnalyticsProvider;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.exceptions.LibraryStateException;
import com.garvidor.library.storage.DbManager;
import com.garvidor.stubs.keystore.InMemoryAndroidKeyStore;

import java.security.KeyStore;
import java.security.PublicKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J11: credentials from setUser or from the user stored encrypted, the secure store's rebuild and
 * its readiness callback, and the analytics opt-in preference.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    /**
     * Receives the secure store's readiness answers. The rebuild test clears it so that only the
     * answer after the rebuild is counted.
     */
    AwaitingCallback<Boolean> storeReady;
    Garvidor garvidor;

    @Before
    public void freshKeystore() {
        // Without the wipe, keys made by an earlier test would survive into this one and hide a
        // missing regeneration.
        InMemoryAndroidKeyStore.wipe();
    }

    /** Application.onCreate of an app that listens to the secure store; it hears the store ready. */
    void startApp() {
        storeReady = new AwaitingCallback<>();
        garvidor = KeystoreApp.start(storeReady);
    }

    ApplicationComponentImpl component() {
        return (ApplicationComponentImpl) garvidor.component;
    }

    /**
     * Reads the public key under the alias made from the package name plus ".garvidor_v2";
     * comparing two such keys shows whether the store made new ones.
     */
    static PublicKey storeKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.getCertificate(RuntimeEnvironment.getApplication().getPackageName() + ".garvidor_v2").getPublicKey();
    }

    @Test
    public void credentialsComeFromSetUserThenFromTheStoredUser() {
        startApp();
        garvidor.setUser("bob", "pw-set");
        // A user saved while setUser values are in effect does not replace them; the asserts below
        // still see bob.
        component().getUserManager().saveUser(new User("alice", "pw-stored")).blockingGet();
        assertEquals("bob", AwaitingCallback.<String>answer(garvidor::getIdentifier));
        assertEquals("pw-set", AwaitingCallback.<String>answer(garvidor::getPassword));

        // the app starts again: nothing set, the user is read back from the database
        component().getDbManager().close();
        // The database was closed just before, so this second start opens it fresh and has nothing
        // but the stored user to read.
        startApp();
        assertEquals("alice", AwaitingCallback.<String>answer(garvidor::getIdentifier));
        assertEquals("pw-stored", AwaitingCallback.<String>answer(garvidor::getPassword));
    }

    @Test
    public void credentialsBeforeInitFailOnce() {
        // Clearing the instance makes getInstance hand back an uninitialized library.
        Garvidor.instance = null;
        AwaitingCallback<String> identifier = new AwaitingCallback<>();
        AwaitingCallback<String> password = new AwaitingCallback<>();
        // Chaining shows that getIdentifier returns the instance. error() also asserts that each
        // callback answered exactly once.
        Garvidor.getInstance().getIdentifier(identifier).getPassword(password);
        assertTrue(identifier.error() instanceof LibraryStateException);
        assertTrue(password.error() instanceof LibraryStateException);
    }

    @Test
    public void userIsStoredEncrypted() {
        startApp();
        component().getUserManager().saveUser(new User("alice", "pw-stored")).blockingGet();

        DbManager db = component().getDbManager();
        // The user is kept under USER_SECURE as ciphertext that does not contain the password,
        // nothing is kept under the plain USER key, and decrypting gives the password back.
        String stored = db.getPreference("USER_SECURE", String.class).blockingGet();
        assertFalse(stored, stored.contains("pw-stored"));
        assertNull(db.getPreference("USER", String.class).blockingGet());
        assertEquals("pw-stored", db.getEncryptedPreference("USER_SECURE", User.class).blockingGet().getPassword());
    }

    @Test
    public void rebuildClearsTheUserAndMakesNewKeys() throws Exception {
        startApp();
        PublicKey before = storeKey();
        component().getUserManager().saveUser(new User("alice", "pw-stored")).blockingGet();
        // Drops the answer from startup so that value() below sees the one sent after the rebuild.
        storeReady.successes.clear();

        assertTrue(AwaitingCallback.<Boolean>answer(garvidor::rebuildSecureCredentialsStore));

        assertTrue(storeReady.value());
        assertNotEquals(before, storeKey());
        assertNull(AwaitingCallback.<String>answer(garvidor::getIdentifier));
        DbManager db = component().getDbManager();
        // A write and read of a probe value proves the regenerated keys can both encrypt and
        // decrypt.
        assertTrue(db.putEncryptedPreference("probe", "value").blockingGet());
        assertEquals("value", db.getEncryptedPreference("probe", String.class).blockingGet());
    }

    @Test
    public void analyticsOptInIsStored() throws Exception {
        startApp();
        AnalyticsProvider analytics = component().analyticsProvider.get();
        // Before opting in, analytics resolves to the base instance.
        assertEquals(analytics.baseAnalytics, analytics.getAnalytics().blockingGet());

        garvidor.setDeviceAnalyticsOptIn(true);

        // The opt-in takes effect asynchronously, so this polls for up to 5 s, comparing by
        // reference with the device instance.
        long end = System.currentTimeMillis() + 5_000;
        while (analytics.getAnalytics().blockingGet() != analytics.deviceAnalytics && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(analytics.deviceAnalytics, analytics.getAnalytics().blockingGet());
    }
}
