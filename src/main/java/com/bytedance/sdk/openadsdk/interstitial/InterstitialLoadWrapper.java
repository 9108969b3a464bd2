/*
 * Wraps an interstitial ad load listener so that loaded and error results reach it through
 * ThreadUtils.post, not directly from the code that calls this wrapper. Both methods return early
 * when the wrapped listener is null.
 */
package com.bytedance.sdk.openadsdk.interstitial;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

public final class InterstitialLoadWrapper implements PAGInterstitialAdLoadListener {
    final PAGInterstitialAdLoadListener listener;

    public InterstitialLoadWrapper(PAGInterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAdLoaded(Object ad) {
        if (listener == null) {
            return;
        }

        // Posting defers delivery: the Runnable captures the ad object and passes it on only when
        // ThreadUtils runs it.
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

        final String msg = message;

        ThreadUtils.post(new Runnable() {
            @Override
            public final void run() {
                listener.onError(code, msg);
            }
        });
    }
}
