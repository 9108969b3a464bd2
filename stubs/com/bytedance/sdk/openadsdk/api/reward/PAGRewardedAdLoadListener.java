// Stand-in for the ad SDK's rewarded ad load listener, implemented by the publisher.
package com.bytedance.sdk.openadsdk.api.reward;

public interface PAGRewardedAdLoadListener {
    void onAdLoaded(Object ad);

    void onError(int code, String message);
}
