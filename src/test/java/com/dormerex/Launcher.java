/*
 * Sends every log line to standard output as it is written, and prints the remaining results
 * directly. The steps run in this order: launch, then a pause and resume with both analytics on,
 * then a critical zone push and pop with the timeout and ANR flag read, then a rewarded ad and an
 * error through the wrapper, then close. Nothing is asserted. Host.close still fails the run if
 * the watchdog thread outlives the activity.
 */
package com.dormerex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.rewarded.RewardedLoadWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: Robolectric plays Android and launches ExtremeActivity; then this plays the game's C# side,
 * the player and the ad SDK. Run it with: mvn -B -ntp test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<ExtremeActivity> controller = Host.launch();

        // Set after launch, so only the later pause and resume are expected to send events.
        ExtremeActivity.firebaseEnabled = true;
        ExtremeActivity.amplitudeEnabled = true;
        AmplitudeClient amplitude = Amplitude.getInstance();
        amplitude.setLogLevel(Log.DEBUG);
        // Offline keeps both events in the local database that is printed below.
        amplitude.setOffline(true);
        amplitude.initialize(RuntimeEnvironment.getApplication(), "launcher-key");
        ExtremeActivity.onPauseReason = "home_button";
        controller.pause().resume();
        System.out.println("Amplitude's database: " + Host.amplitudeEvents(2));

        ANRWatchdog.PushCrytical("level_load");
        ANRWatchdog.PopCrytical("level_load");
        ANRWatchdog.CheckTimeout();
        System.out.println("GetPreferences(): hadANR = " + ANRWatchdog.GetPreferences());

        RewardedLoadWrapper wrapper = new RewardedLoadWrapper(new PAGRewardedAdLoadListener() {
            @Override
            public void onAdLoaded(Object ad) {
                System.out.println("Listener: loaded " + ad);
            }

            @Override
            public void onError(int code, String message) {
                System.out.println("Listener: error " + code + ": " + message);
            }
        });
        wrapper.onAdLoaded("rewarded ad");
        // A null message, which LoadWrapperTest expects to reach the listener as "Unknown
        // exception."
        wrapper.onError(20001, null);
        // The wrapper only posted both calls, so the listener prints nothing until the main looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        Host.close(controller);
    }
}
