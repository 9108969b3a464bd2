/*
 * Relays banner ad load outcomes to the listener given at construction, queuing each call through
 * ThreadUtils.post rather than running it on the caller's stack.
 */
package com.bytedance.sdk.openadsdk.banner;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

public final class BannerLoadWrapper implements PAGBannerAdLoadListener {
    final PAGBannerAdLoadListener listener;

    public BannerLoadWrapper(PAGBannerAdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAdLoaded(Object ad) {
        // With no listener, the result is dropped and nothing is posted.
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

        // A null message becomes "Unknown exception.", so the listener never receives null here;
        // any non-null text, including an empty one, passes unchanged.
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
