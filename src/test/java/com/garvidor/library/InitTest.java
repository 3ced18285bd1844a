/*
 * Checks init on a fresh singleton: with an application it reports TRUE once and creates the
 * status notification channel; with a null context it reports a NullPointerException through the
 * callback and leaves no component. Recorder keeps every callback result so a test can assert on
 * how many arrived and what they were.
 */
package com.garvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.garvidor.library.gms.GarvidorGms;
import com.garvidor.library.interfaces.Callback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * The app key passed to init here, also reused by KeystoreApp and LogTest.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";

    /**
     * Uses copy-on-write lists, so callbacks added from another thread and reads on the test
     * thread need no locking.
     */
    static class Recorder<T> implements Callback<T> {
        final List<T> successes = new CopyOnWriteArrayList<>();
        final List<Throwable> failures = new CopyOnWriteArrayList<>();

        @Override
        public void success(T response) {
            successes.add(response);
        }

        @Override
        public void failure(Throwable irrecoverableError) {
            failures.add(irrecoverableError);
        }
    }

    @Before
    public void freshInstance() {
        // Resets the static singleton so getInstance builds a new one; without this a component
        // from an earlier test would remain and the null check in the failure test would mean
        // nothing.
        Garvidor.instance = null;
    }

    @Test
    public void initInjectsTheComponentAndCreatesTheStatusChannel() {
        Application application = RuntimeEnvironment.getApplication();
        Recorder<Boolean> callback = new Recorder<>();

        Garvidor.getInstance().init(application, KEY, Collections.singletonList(GarvidorGms.INSTANCE), callback);

        // Exactly one success, with TRUE, and no failure.
        assertEquals(Collections.singletonList(Boolean.TRUE), callback.successes);
        assertTrue(callback.failures.isEmpty());
        assertTrue(Garvidor.getInstance().isNotificationsEnabled());
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("GARVIDOR_STATUS");
        assertNotNull(channel);
        // The channel's visible name comes from the library's string resource.
        assertEquals(application.getString(R.string.garvidor_notification_channel_name_push_service_status), channel.getName());
    }

    @Test
    public void initWithoutContextFails() {
        Recorder<Boolean> callback = new Recorder<>();

        Garvidor.getInstance().init(null, KEY, Collections.singletonList(GarvidorGms.INSTANCE), callback);

        assertTrue(callback.successes.isEmpty());
        assertEquals(1, callback.failures.size());
        assertTrue(callback.failures.get(0) instanceof NullPointerException);
        // A failed init must not leave a half-built component behind.
        assertNull(Garvidor.getInstance().component);
    }
}
