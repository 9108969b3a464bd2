// Stand-in for the ad SDK's thread helper: runs work on the main looper.
package com.bytedance.sdk.openadsdk.utils;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
