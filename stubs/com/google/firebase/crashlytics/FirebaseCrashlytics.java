// Stand-in for Firebase Crashlytics: writes each breadcrumb message to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        // Nothing is kept for crash reports, unlike Crashlytics.
        Log.i(TAG, message);
    }
}
