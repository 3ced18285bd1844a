package com.garvidor.library;

import static org.junit.Assert.assertTrue;

import com.garvidor.library.gms.GarvidorGms;
import com.garvidor.stubs.keystore.InMemoryAndroidKeyStore;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the store tests: the keystore stand-in, then init as an Application does.
 * It waits until the secure store is ready, so no key generation outlives the test: the
 * stand-in's keys are shared by every test in the sandbox.
 */
final class KeystoreApp {

    static Garvidor start() {
        return start(new AwaitingCallback<>());
    }

    static Garvidor start(AwaitingCallback<Boolean> storeReady) {
        InMemoryAndroidKeyStore.install();
        Garvidor.instance = null;
        Garvidor garvidor = Garvidor.getInstance();
        garvidor.setSecureCredentialsStoreCallback(storeReady);
        AwaitingCallback<Boolean> init = new AwaitingCallback<>();
        garvidor.init(RuntimeEnvironment.getApplication(), InitTest.KEY, Collections.singletonList(GarvidorGms.INSTANCE), init);
        assertTrue(init.value());
        // The callback also hears a store an earlier test left initialising in this sandbox, so
        // the wait is for this component's store.
        AwaitingCallback.until(() -> Boolean.TRUE.equals(garvidor.secureCredentialsStore.readyRelay.getValue())
                && storeReady.successes.contains(true));
        assertTrue(storeReady.successes.contains(true));
        return garvidor;
    }
}
