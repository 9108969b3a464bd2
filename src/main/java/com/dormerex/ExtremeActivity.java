/*
 * Extends the Unity player activity to trace lifecycle timing and report pause/resume analytics.
 * onCreate registers application-wide lifecycle callbacks that turn each Pre, main and Post step
 * of every activity into a Crashlytics breadcrumb with the time elapsed since the Pre step. It
 * then starts an ANRWatchdog, and onDestroy stops it. Pause and resume of this activity type also
 * send events to Firebase and Amplitude, each gated by its own static flag and tagged with the
 * shared onPauseReason.
 */
package com.dormerex;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtremeActivity extends UnityPlayerActivity {

    public static final boolean ENABLE_LOG = false;
    private FirebaseAnalytics firebaseAnalytics;
    private AmplitudeClient amplitude;
    /**
     * Sent as the reason on pause and resume events, then set back to "natural" after the
     * Amplitude resume event, so a reason covers one pause/resume pair.
     */
    public static String onPauseReason = "natural";
    /**
     * Both flags start false, so no analytics events are sent until they are set.
     */
    public static boolean firebaseEnabled = false;
    public static boolean amplitudeEnabled = false;

    public static void Breadcrumb(String message) {
        // Any exception is swallowed, so a breadcrumb that fails to send never stops a lifecycle
        // callback or the watchdog.
        try {
            FirebaseCrashlytics.getInstance().log(message);
        }catch (Exception ignored){}
    }
    private enum ActivityEvent
    {
        Created,
        Started,
        Paused,
        Resumed,
        Stopped,
        SaveInstance,
        Destroyed
    }
    private static String ActivityName(Activity activity)
    {
        if(activity != null)
            return activity.getClass().getSimpleName();
        return "MissingActivity";
    }

    /**
     * One timestamp shared by all activities: PreAIMLog and onCreate reset it, and the other two
     * loggers measure from it.
     */
    private static long eventStartTime;

    public static void PreAIMLog(Activity activity, ActivityEvent event) {
        eventStartTime = SystemClock.elapsedRealtime();
        Breadcrumb("Activity Pre" + event + ": " + ActivityName(activity));
    }

    public static void AIMLog(Activity activity, ActivityEvent event) {
        long duration = SystemClock.elapsedRealtime() - eventStartTime;
        // For example, PrePaused at 1000 ms and onActivityPaused at 1003 ms log "(3ms)";
        // PostPaused at 1010 ms then logs "(10ms)", since both measure from the Pre step.
        Breadcrumb("Activity Super" + event + ": " + ActivityName(activity) + " (" + duration + "ms)");
    }

    public static void PostAIMLog(Activity activity, ActivityEvent event) {
        long duration = SystemClock.elapsedRealtime() - eventStartTime;
        Breadcrumb("Activity Post" + event + ": " + ActivityName(activity) + " (" + duration + "ms)");

    }

    private ANRWatchdog anrWatchdog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Before API 29 the Pre hooks are not delivered, so on those devices this stamp is the
        // only reset and the durations count from it.
        eventStartTime = SystemClock.elapsedRealtime();
        // Registered on the Application, so events from every activity arrive here. Doing it
        // before super.onCreate means this activity's own creation is traced as well.
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle bundle) {
                PreAIMLog(activity, ActivityEvent.Created);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                AIMLog(activity, ActivityEvent.Created);
            }

            @Override
            public void onActivityPostCreated(Activity activity, Bundle bundle) {
                PostAIMLog(activity, ActivityEvent.Created);
            }

            @Override
            public void onActivityPreStarted(Activity activity) {
                PreAIMLog(activity, ActivityEvent.Started);

            }

            @Override
            public void onActivityStarted(Activity activity) {
                AIMLog(activity, ActivityEvent.Started);

            }

            @Override
            public void onActivityPostStarted(Activity activity) {
                PostAIMLog(activity, ActivityEvent.Started);

            }

            @Override
            public void onActivityPrePaused(Activity activity) {
                PreAIMLog(activity, ActivityEvent.Paused);
                // Only this activity type sends analytics; other activities get breadcrumbs alone.
                if (activity instanceof ExtremeActivity) {
                    LogEvents_OnPause();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AIMLog(activity, ActivityEvent.Paused);

            }

            @Override
            public void onActivityPostPaused(Activity activity) {
                PostAIMLog(activity, ActivityEvent.Paused);

            }

            @Override
            public void onActivityPreResumed(Activity activity) {
                PreAIMLog(activity, ActivityEvent.Resumed);
                // Runs before the resume itself, so Firebase and Amplitude see the reason set
                // before the pause.
                if (activity instanceof ExtremeActivity)
                    LogEvents_OnResume();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AIMLog(activity, ActivityEvent.Resumed);

            }

            @Override
            public void onActivityPostResumed(Activity activity) {
                PostAIMLog(activity, ActivityEvent.Resumed);

            }

            @Override
            public void onActivityPreStopped(Activity activity) {
                PreAIMLog(activity, ActivityEvent.Stopped);

            }

            @Override
            public void onActivityStopped(Activity activity) {
                AIMLog(activity, ActivityEvent.Stopped);

            }

            @Override
            public void onActivityPostStopped(Activity activity) {
                PostAIMLog(activity, ActivityEvent.Stopped);

            }

            @Override
            public void onActivityPreSaveInstanceState(Activity activity, Bundle outState) {
                PreAIMLog(activity, ActivityEvent.SaveInstance);

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                AIMLog(activity, ActivityEvent.SaveInstance);

            }

            @Override
            public void onActivityPostSaveInstanceState(Activity activity, Bundle outState) {
                PostAIMLog(activity, ActivityEvent.SaveInstance);

            }

            @Override
            public void onActivityPreDestroyed(Activity activity) {
                PreAIMLog(activity, ActivityEvent.Destroyed);

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AIMLog(activity, ActivityEvent.Destroyed);
                // Each onCreate registers its own callback, so it leaves with its activity: here
                // where no Post hook follows, else after the PostDestroyed breadcrumb.
                if (activity == ExtremeActivity.this && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    getApplication().unregisterActivityLifecycleCallbacks(this);

            }

            @Override
            public void onActivityPostDestroyed(Activity activity) {
                PostAIMLog(activity, ActivityEvent.Destroyed);
                if (activity == ExtremeActivity.this)
                    getApplication().unregisterActivityLifecycleCallbacks(this);

            }

        });

        // A new watchdog per onCreate, started before super.onCreate so stalls during Unity
        // start-up are watched. The application context is passed so its preference access does
        // not depend on this activity.
        anrWatchdog = new ANRWatchdog();
        anrWatchdog.SetContext(getApplicationContext());
        anrWatchdog.start();

        // Both clients are set here, before any pause or resume callback can call the loggers that
        // use them.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        amplitude = Amplitude.getInstance();
        super.onCreate(savedInstanceState);

    }

    void LogEvents_OnPause() {
        LogFirebaseEvent_OnPause();
        LogAmplitudeEvent_OnPause();
    }

    void LogEvents_OnResume()
    {
        // Firebase runs first because the Amplitude resume logger resets onPauseReason; in this
        // order, both events carry the same reason.
        LogFirebaseEvent_OnResume();
        LogAmplitudeEvent_OnResume();
    }

    void LogFirebaseEvent_OnPause() {
        if(!firebaseEnabled)
            return;

        Bundle params = new Bundle();
        String event = "on_pause";
        // Unlike the resume event, the pause event carries no reason parameter for Firebase.
        firebaseAnalytics.logEvent(event, params);
    }

    void LogAmplitudeEvent_OnPause(){
        if(!amplitudeEnabled)
            return;
        String event = "on_pause";
        JSONObject properties = new JSONObject();
        try {
            properties.put("reason", onPauseReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        amplitude.logEvent(event, properties);
    }

    void LogFirebaseEvent_OnResume()
    {
        if(!firebaseEnabled)
            return;

        Bundle params = new Bundle();
        params.putString("reason", onPauseReason);
        String event = "on_resume";
        firebaseAnalytics.logEvent(event, params);
    }

    void LogAmplitudeEvent_OnResume(){
        if(!amplitudeEnabled)
            return;
        String event = "on_resume";
        JSONObject properties = new JSONObject();
        try {
            properties.put("reason", onPauseReason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        amplitude.logEvent(event, properties);
        // The reset comes after the early return, so it happens only when Amplitude is enabled;
        // otherwise the reason stays in place for the next pair.
        onPauseReason = "natural";
    }


    @Override
    protected void onDestroy() {

        if (anrWatchdog != null) {
            Log.d("ActivityLifecycle", "Stopping ANRWatchdog");
            // This only sets a flag: the thread ends after its current cycle, once the main thread
            // has run the posted task and the sleep has finished.
            anrWatchdog.stopWatchdog();
        }

        super.onDestroy();
    }

}
