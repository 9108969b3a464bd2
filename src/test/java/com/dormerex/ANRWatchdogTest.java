/*
 * Drives the ANR watchdog that runs with ExtremeActivity by leaving Robolectric's main looper
 * unrun and moving the fake system clock. Its reports are read from the log under the Crashlytics
 * breadcrumb tag. A security manager installed before each test turns System.exit into a recorded
 * status, and close removes it. Each stall test starts from launchAndStall, which waits for a 0 ms
 * report. After that, each clock advance is expected to show up exactly as the reported stall
 * length. close also puts back the static settings that a test changed.
 */
package com.dormerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchdogTest {
    private static final String CRUMBS = "FirebaseCrashlytics";
    /**
     * checkExit runs on the thread that calls System.exit, while the test thread polls this list,
     * so the list must be thread-safe.
     */
    private final List<Integer> exits = new CopyOnWriteArrayList<>();
    private ActivityController<ExtremeActivity> controller;

    /** Blocks System.exit, which would end the test JVM, and records it instead. */
    @Before
    @SuppressWarnings("removal")
    public void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so only exit is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                // The status is recorded before the throw, which keeps System.exit from ending the
                // JVM.
                throw new SecurityException("exit blocked by the test");
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void close() throws InterruptedException {
        try {
            Host.close(controller);
        } finally {
            // In finally, so the exit trap is removed even when Host.close fails its assertion.
            System.setSecurityManager(null);
            // The field is static and checkTimeoutLogsTheCurrentLimit sets it to 2500. It is put
            // back to 4000, the limit that the exit test's 4001 ms step relies on.
            ANRWatchdog.timeOutToExit = 4000;
        }
    }

    /** Launches the activity and returns once the watchdog reports a probe that the main looper, no longer run, leaves waiting. */
    private void launchAndStall() throws InterruptedException {
        controller = Host.launch();
        // Waits up to 2 s (100 × 20 ms) until the main looper has queued work, which is the
        // watchdog's first probe; the probe stays queued because nothing idles the looper.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // Only reports written after this point can match the await below.
        ShadowLog.clear();
        Host.await(CRUMBS, "App not responding for: 0 ms");
    }

    @Test
    public void stallIsReportedWithTheMainThreadStack() throws InterruptedException {
        launchAndStall();
        // The fake clock alone sets the stall length, so exactly 1500 ms must be reported.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));

        Host.await(CRUMBS, "App not responding for: 1500 ms");
        // The main thread's stack is expected in the log under the ANRWatchdog tag. A tab after
        // the header shows that frames follow it.
        String trace = Host.await("ANRWatchdog", "#BreadcrumbMessage# Thread stacktrace:\n@ main[");
        assertTrue(trace, trace.contains("\t"));
        // 1500 ms is below the 4000 ms limit, so there is no exit.
        assertEquals(List.of(), exits);
    }

    @Test
    public void armedStallPastTheLimitStoresTheFlagAndExits() throws InterruptedException {
        launchAndStall();
        // The flag is checked as false first, so the later true can only come from this stall.
        assertFalse(ANRWatchdog.GetPreferences());
        // One millisecond past the 4000 ms limit.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4001));

        // Waits up to ten seconds for the watchdog thread to call System.exit.
        for (int i = 0; i < 100 && exits.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(0), exits);
        assertTrue(ANRWatchdog.GetPreferences());
    }

    @Test
    public void criticalZonesCountDownToZeroAndThenNoStallExits() throws InterruptedException {
        launchAndStall();
        ANRWatchdog.PushCrytical("loading");
        ANRWatchdog.PopCrytical("loading");
        ANRWatchdog.PopCrytical("boot");
        ANRWatchdog.PopCrytical("extra");
        // Trace: one zone is already open after launch, so a push gives 2 and a pop gives 1.
        // Popping "boot" gives 0, and the extra pop stays at 0, so the count never goes negative.
        assertEquals(List.of("Crytical zone push: 2 (loading)", "Crytical zone pop: 1 (loading)",
                "Crytical zone pop: 0 (boot)", "Crytical zone pop: 0 (extra)"),
                Host.messages(CRUMBS).stream().filter(m -> m.startsWith("Crytical")).toList());

        // 5000 ms is past the limit, but with no zone open the watchdog is expected only to
        // report, never to exit.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        Host.await(CRUMBS, "App not responding for: 5000 ms");
        // The next report comes only after the watchdog has passed its exit check for this one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        Host.await(CRUMBS, "App not responding for: 5001 ms");
        assertEquals(List.of(), exits);
        assertFalse(ANRWatchdog.GetPreferences());
    }

    @Test
    public void anrFlagIsWrittenAndReadBack() throws InterruptedException {
        controller = Host.launch();
        ANRWatchdog.SetPreferences(true);
        // Reads the MyPreferences file and its hadANR key directly, with mode 0, so the test
        // checks the stored value and not just GetPreferences.
        assertTrue(controller.get().getSharedPreferences("MyPreferences", 0).getBoolean("hadANR", false));
        assertTrue(ANRWatchdog.GetPreferences());
        ANRWatchdog.SetPreferences(false);
        assertFalse(ANRWatchdog.GetPreferences());
    }

    @Test
    public void checkTimeoutLogsTheCurrentLimit() {
        ANRWatchdog.timeOutToExit = 2500;
        ANRWatchdog.CheckTimeout();
        // The limit is logged as floating-point text, so 2500 appears as 2500.0 under the
        // com.dormerex.racing tag.
        assertEquals(List.of("AdmobTimeOut: 2500.0"), Host.messages("com.dormerex.racing"));
    }
}
