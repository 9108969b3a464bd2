/*
 * Passes rewarded ad load results to a wrapped listener by posting each callback through
 * ThreadUtils.post. The error code goes through untouched, while a null message is first swapped
 * for a fixed fallback string.
 */
package com.bytedance.sdk.openadsdk.rewarded;

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;

public final class RewardedLoadWrapper implements PAGRewardedAdLoadListener {
    final PAGRewardedAdLoadListener listener;

    public RewardedLoadWrapper(PAGRewardedAdLoadListener listener) {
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

        // A separate final variable is needed because message may have been reassigned, and Java
        // lets an anonymous class capture only final or effectively final locals.
        final String msg = message;

        ThreadUtils.post(new Runnable() {
            @Override
            public final void run() {
                listener.onError(code, msg);
            }
        });
    }
}
