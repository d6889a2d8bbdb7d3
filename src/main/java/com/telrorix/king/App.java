package com.telrorix.king;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.telrorix.king.activitiys.LoginActivity;
import com.telrorix.king.activitiys.SignUpActivity;
import com.telrorix.king.activitiys.SplashScreen;
import com.telrorix.king.utils.AppRuntimeFlags;
import com.telrorix.king.utils.BillingHelper;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.PushNotificationHelper;
import com.telrorix.king.utils.RazorpayHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.ThemeManager;
import com.telrorix.king.utils.WithdrawAdminBridge;
import com.telrorix.king.utils.social.InAppNotifManager;
import com.telrorix.king.utils.social.PresenceManager;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Application singleton — warms up services that don't need the UI up.
 *
 * <h2>BGM gate</h2>
 * A "bgmGateOpen" flag is set true once MainActivity has started (i.e. the user has
 * reached the lobby) and is never closed again until the process dies. While the gate
 * is open, starting an Activity (re)starts the BGM, except for the first Activity of a
 * foreground swing when it is an auth screen.
 *
 * The foreground counter also pauses BGM when the app swings to background.
 */
public class App extends Application {

    /**
     * Counts Activities between onStart and onStop. The next Activity starts before the previous
     * one stops, so in-app navigation keeps this at 1 or more and the BGM is paused only when no
     * Activity is visible.
     */
    private int  startedCount = 0;
    private boolean foreground = false;
    private boolean bgmGateOpen = false;       // set true once MainActivity starts

    @Override
    public void onCreate() {
        super.onCreate();

        // Apply theme before any Activity inflates
        ThemeManager.applySavedTheme(this);

        // Warm up SoundManager
        SoundManager.get(this);

        // Register push-notification channels before any FCM message can arrive.
        try { PushNotificationHelper.ensureChannels(this); } catch (Exception ignored) {}

        // Warm up Razorpay Checkout + Google Play Billing. Both are wrapped defensively
        // so a misconfigured environment never crashes Application#onCreate.
        try { RazorpayHelper.preload(this); } catch (Throwable ignored) {}
        // Catching Throwable also covers Errors such as class-loading failures, which Exception
        // would let through and crash the process.
        try { BillingHelper.get(this); }     catch (Throwable ignored) {}

        // In-app notification dispatcher
        InAppNotifManager.init(this);

        // Network state tracking
        NetworkStateManager.init(this);

        // App-wide online presence
        PresenceManager.init(this);

        // Subscribe to admin-controlled runtime flags
        AppRuntimeFlags.get().start();

        // Attach the admin bridge whenever a user signs in, detach it on sign-out.
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            // Runs once on registration with the current state, then on every sign-in and
            // sign-out.
            if (auth.getCurrentUser() != null) {
                WithdrawAdminBridge.attach();
            } else {
                WithdrawAdminBridge.detach();
            }
        });

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}

            @Override public void onActivityStarted(Activity activity) {
                startedCount++;
                // Open the gate the first time MainActivity starts — the user has reached the lobby.
                if (activity instanceof MainActivity) {
                    // Opened before the swing check below, so MainActivity can start the BGM in
                    // the same callback when it is the first Activity of a swing.
                    bgmGateOpen = true;
                }
                // Going from 0 to 1 means the app has just come to the foreground.
                if (startedCount == 1) {
                    foreground = true;
                    // Only kick BGM if the user is past auth screens AND the gate is already
                    // open (i.e. MainActivity has started at least once in this process).
                    if (bgmGateOpen && !isAuthScreen(activity)) {
                        SoundManager.get(App.this).startBgm();
                    }
                } else if (bgmGateOpen) {
                    // Another Activity started while the app is already in foreground.
                    SoundManager.get(App.this).startBgm();
                }
            }
            @Override public void onActivityStopped(Activity activity) {
                // Clamped at 0 so an unmatched stop cannot push the count negative. A negative
                // count would stop the next start from being seen as a return to the foreground.
                startedCount = Math.max(0, startedCount - 1);
                if (startedCount == 0) {
                    foreground = false;
                    SoundManager.get(App.this).pauseBgm();
                }
            }
        });
    }

    /**
     * These screens come before the lobby, so they never restart the BGM as the first Activity of
     * a swing.
     */
    private boolean isAuthScreen(Activity a) {
        return a instanceof SplashScreen
                || a instanceof LoginActivity
                || a instanceof SignUpActivity;
    }

    public boolean isForeground() { return foreground; }

    @Override public void onTerminate() {
        super.onTerminate();
        SoundManager.get(this).release();
    }
}
