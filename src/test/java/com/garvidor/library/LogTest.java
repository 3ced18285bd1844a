/*
 * Counts Logcat lines carrying setAppKey's deprecation message: none before enableLog, exactly one
 * after enableLog is called twice, and none more after disableLog. Each test ends by disabling the
 * log.
 */
package com.garvidor.library;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J16: enableLog plants the library's Logcat tree once, disableLog uproots it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    static final String LINE = "Deprecated method, set the Garvidor AppKey inside the AndroidManifest instead.";

    static long lines() {
        // Counts over every line ShadowLog has captured so far, so the expected values are running
        // totals, not per-call counts.
        return ShadowLog.getLogs().stream().filter(log -> LINE.equals(log.msg)).count();
    }

    @After
    public void uproot() {
        // Uproots the tree after each test so later tests in the sandbox start without library
        // logging.
        Garvidor.getInstance().disableLog();
    }

    @Test
    public void enableLogShowsLibraryLinesOnceAndDisableLogStopsThem() {
        Garvidor garvidor = KeystoreApp.start();

        garvidor.setAppKey(InitTest.KEY);
        assertEquals(0, lines());

        garvidor.enableLog();
        garvidor.enableLog();
        garvidor.setAppKey(InitTest.KEY);
        assertEquals(1, lines());

        garvidor.disableLog();
        garvidor.setAppKey(InitTest.KEY);
        assertEquals(1, lines());
    }
}
