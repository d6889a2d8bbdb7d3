package com.telrorix.king.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Rewarded ads are disabled: {@link #showRewardedAd(Activity, RewardListener)}
 * always reports {@code onUnavailable}.
 */
public final class UnityAdsHelper {

    private UnityAdsHelper() { }

    /** No-op; no ad provider is initialized. */
    public static void ensureInitialised(Context appContext) { }

    /** Callback so the screen can surface UX text per outcome. */
    public interface RewardListener {
        void onReward(long amount);
        void onUnavailable(String reason);
    }

    /**
     * Ad rewards are disabled, so no coins are granted per ad.
     */
    public static long currentCoinsPerAd() { return 0L; }

    /**
     * Safely reports ads as unavailable.
     */
    public static void showRewardedAd(Activity activity, RewardListener listener) {
        // onReward is never called. A null listener, or one that throws, is ignored.
        try { listener.onUnavailable("Rewarded ads are disabled in this build"); }
        catch (Throwable ignore) { }
    }
}
