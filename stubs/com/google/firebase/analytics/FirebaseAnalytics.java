// Stand-in for Firebase Analytics: writes each event, with its parameters, to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder b = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                b.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        // Only writes a log line; Firebase Analytics also validates event names and uploads
        // events.
        Log.i(TAG, b.toString());
    }
}
