package com.garvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A Callback the library may answer from any thread; await idles the main looper, where results
 * observed on AndroidSchedulers.mainThread() arrive, until the first answer comes.
 */
class AwaitingCallback<T> extends InitTest.Recorder<T> {

    /** Calls the API with a fresh callback and returns the value of its success. */
    static <T> T answer(Consumer<AwaitingCallback<T>> api) {
        AwaitingCallback<T> callback = new AwaitingCallback<>();
        api.accept(callback);
        return callback.value();
    }

    AwaitingCallback<T> await() {
        until(() -> !successes.isEmpty() || !failures.isEmpty());
        assertEquals("answers", 1, successes.size() + failures.size());
        return this;
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    T value() {
        await();
        if (!failures.isEmpty()) {
            throw new AssertionError("failure instead of success", failures.get(0));
        }
        return successes.get(0);
    }

    Throwable error() {
        await();
        assertTrue("expected a failure, got " + successes, successes.isEmpty());
        return failures.get(0);
    }
}
