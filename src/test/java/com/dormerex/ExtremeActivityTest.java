/*
 * Checks the breadcrumbs and analytics events that ExtremeActivity writes over its lifecycle. They
 * are read back from the Robolectric log under the stub Firebase tags and from Amplitude's offline
 * database. The analytics switches and the pause reason are static on the activity and shared by
 * all tests, so close resets them after it destroys the activity.
 */
package com.dormerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtremeActivityTest {
    private ActivityController<ExtremeActivity> controller;

    @After
    public void close() throws InterruptedException {
        Host.close(controller);
        ExtremeActivity.firebaseEnabled = false;
        ExtremeActivity.amplitudeEnabled = false;
        ExtremeActivity.onPauseReason = "natural";
    }

    @Test
    public void everyLifecycleEventLeavesBreadcrumbs() throws InterruptedException {
        controller = Host.launch();
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();

        List<String> crumbs = Host.messages("FirebaseCrashlytics");
        for (String event : new String[] {"Created", "Started", "Resumed", "Paused", "SaveInstance", "Stopped", "Destroyed"}) {
            // The callbacks are registered inside onCreate, after the PreCreated hook has run.
            if (!event.equals("Created")) {
                assertTrue(event, crumbs.contains("Activity Pre" + event + ": ExtremeActivity"));
            }
            for (String phase : new String[] {"Super", "Post"}) {
                // Super and Post crumbs must end with a duration in parentheses, e.g. "Activity
                // PostPaused: ExtremeActivity (3ms)".
                String prefix = "Activity " + phase + event + ": ExtremeActivity (";
                assertTrue(prefix, crumbs.stream().anyMatch(c -> c.startsWith(prefix) && c.matches(".*\\(\\d+ms\\)")));
            }
        }
    }

    @Test
    public void aRecreatedActivityLogsEachEventOnce() {
        // After recreate, exactly one PrePaused line shows that the old instance's callbacks do
        // not keep logging next to the new one's.
        controller = Host.launch().recreate();
        ShadowLog.clear();
        controller.pause();
        assertEquals(1, Collections.frequency(Host.messages("FirebaseCrashlytics"), "Activity PrePaused: ExtremeActivity"));
    }

    @Test
    public void pauseAndResumeReachBothAnalyticsOnlyWhenEnabled() throws Exception {
        AmplitudeClient amplitude = Amplitude.getInstance();
        // Offline keeps Amplitude from uploading, so its events stay in the local database that
        // Host.amplitudeEvents reads.
        amplitude.setOffline(true);
        amplitude.initialize(RuntimeEnvironment.getApplication(), "test-key");
        controller = Host.launch();

        ExtremeActivity.onPauseReason = "ad";
        controller.pause().resume();
        assertEquals(List.of(), Host.messages("FirebaseAnalytics"));
        // With both switches off, nothing reaches Firebase and the reason stays as it was set.
        assertEquals("ad", ExtremeActivity.onPauseReason);

        ExtremeActivity.firebaseEnabled = true;
        ExtremeActivity.amplitudeEnabled = true;
        ExtremeActivity.onPauseReason = "rewarded_ad";
        controller.pause().resume();

        // Firebase gets the reason only on resume, while Amplitude gets it on both events.
        assertEquals(List.of("on_pause", "on_resume reason=rewarded_ad"), Host.messages("FirebaseAnalytics"));
        assertEquals(List.of("on_pause rewarded_ad", "on_resume rewarded_ad"), Host.amplitudeEvents(2));
        // With analytics on, resume resets the reason to natural, so each reason covers one pause
        // and resume.
        assertEquals("natural", ExtremeActivity.onPauseReason);
    }
}
