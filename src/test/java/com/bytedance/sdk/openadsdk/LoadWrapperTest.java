/*
 * Checks that the four ad load wrappers pass each load result and error to the publisher's
 * listener by posting to the main looper, not by calling it at once. One Recorder serves as the
 * listener for all four kinds, so a single list shows both the content and the order of the calls.
 * The main looper is idled only after every call, so the list is still empty before that. A null
 * message is expected to reach the listener as "Unknown exception.", and a given message arrives
 * unchanged. A null listener must leave the looper with nothing queued.
 */
package com.bytedance.sdk.openadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.appopen.AppOpenLoadWrapper;
import com.bytedance.sdk.openadsdk.banner.BannerLoadWrapper;
import com.bytedance.sdk.openadsdk.interstitial.InterstitialLoadWrapper;
import com.bytedance.sdk.openadsdk.rewarded.RewardedLoadWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadWrapperTest {
    /** The publisher's listener of every ad kind, recording what reaches it. */
    private static final class Recorder implements PAGAppOpenAdLoadListener, PAGBannerAdLoadListener,
            PAGInterstitialAdLoadListener, PAGRewardedAdLoadListener {
        /**
         * Each entry joins the call kind with its arguments, so one list equality checks both the
         * content and the order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onAdLoaded(Object ad) {
            calls.add("loaded " + ad);
        }

        @Override
        public void onError(int code, String message) {
            calls.add("error " + code + " " + message);
        }
    }

    @Test
    public void everyWrapperHandsAdAndErrorToItsListenerOnTheMainLooper() {
        Recorder recorder = new Recorder();
        AppOpenLoadWrapper appOpen = new AppOpenLoadWrapper(recorder);
        appOpen.onAdLoaded("app open ad");
        appOpen.onError(1, null);
        BannerLoadWrapper banner = new BannerLoadWrapper(recorder);
        banner.onAdLoaded("banner ad");
        banner.onError(2, null);
        InterstitialLoadWrapper interstitial = new InterstitialLoadWrapper(recorder);
        interstitial.onAdLoaded("interstitial ad");
        interstitial.onError(3, null);
        RewardedLoadWrapper rewarded = new RewardedLoadWrapper(recorder);
        rewarded.onAdLoaded("rewarded ad");
        rewarded.onError(4, "no fill");
        // Empty here because every call was only posted; the paused main looper runs the posts
        // when it is idled below.
        assertEquals(List.of(), recorder.calls);

        shadowOf(Looper.getMainLooper()).idle();
        // The main looper runs the posts first in, first out, so the calls arrive in the order
        // they were made.
        assertEquals(List.of("loaded app open ad", "error 1 Unknown exception.", "loaded banner ad",
                "error 2 Unknown exception.", "loaded interstitial ad", "error 3 Unknown exception.",
                "loaded rewarded ad", "error 4 no fill"), recorder.calls);
    }

    @Test
    public void wrappersWithoutListenerPostNothing() {
        new AppOpenLoadWrapper(null).onAdLoaded("ad");
        new AppOpenLoadWrapper(null).onError(1, "x");
        new BannerLoadWrapper(null).onAdLoaded("ad");
        new BannerLoadWrapper(null).onError(1, "x");
        new InterstitialLoadWrapper(null).onAdLoaded("ad");
        new InterstitialLoadWrapper(null).onError(1, "x");
        new RewardedLoadWrapper(null).onAdLoaded("ad");
        new RewardedLoadWrapper(null).onError(1, "x");
        // Idle means nothing was posted at all, so a wrapper with a null listener drops the call
        // before posting.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
