/*
 * Forwards app open ad load results to a wrapped listener, posting each callback through
 * ThreadUtils.post instead of calling it inline. A null listener turns both callbacks into no-ops,
 * and a null error message is replaced with a fixed text.
 */
package com.bytedance.sdk.openadsdk.appopen;

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

public final class AppOpenLoadWrapper implements PAGAppOpenAdLoadListener {
    final PAGAppOpenAdLoadListener listener;

    public AppOpenLoadWrapper(PAGAppOpenAdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAdLoaded(Object ad) {
        if (listener == null) {
            return;
        }

        ThreadUtils.post(new Runnable() {
            @Override
            public final void run() {
                listener.onAdLoaded(ad);
            }
        });
    }

    @Override
    public final void onError(int code, String message) {
        if (listener == null) {
            return;
        }

        if (message == null) {
            message = "Unknown exception.";
        }

        // The parameter may be reassigned above, so the anonymous Runnable cannot capture it; this
        // final copy is what the Runnable reads.
        final String msg = message;

        ThreadUtils.post(new Runnable() {
            @Override
            public final void run() {
                listener.onError(code, msg);
            }
        });
    }
}
