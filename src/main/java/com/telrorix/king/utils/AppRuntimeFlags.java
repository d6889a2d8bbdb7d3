/*
 * Process-wide singleton that reports fixed feature switches: wallet on, advanced app off with an
 * empty URL, and free contests never forced. Nothing is loaded, and start does nothing. subscribe
 * hands the listener the constant values at once.
 */
package com.telrorix.king.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Central in-app runtime flags manager.
 * All switches follow fixed app defaults.
 */
public final class AppRuntimeFlags {

    private static final boolean WALLET_ENABLED = true;
    private static final boolean ADVANCED_APP_ENABLED = false;
    private static final String ADVANCED_APP_URL = "";

    public interface FlagListener {
        void onFlagsChanged(boolean walletEnabled,
                            boolean advancedAppEnabled,
                            String advancedAppUrl);
    }

    private static AppRuntimeFlags instance;
    private final List<FlagListener> subscribers = new ArrayList<>();

    /**
     * Creates the single instance on first use. The method is synchronized, so concurrent first
     * calls share one object.
     */
    public static synchronized AppRuntimeFlags get() {
        if (instance == null) instance = new AppRuntimeFlags();
        return instance;
    }

    private AppRuntimeFlags() {}

    public synchronized void start() {
        // no-op
    }

    public boolean isWalletEnabled() { return WALLET_ENABLED; }

    public boolean isAdvancedAppEnabled() { return ADVANCED_APP_ENABLED; }

    public String advancedAppUrl() { return ADVANCED_APP_URL; }

    /**
     * True only when the advanced app is enabled and the URL is non-empty; with the current
     * constants it returns false.
     */
    public boolean hasAdvancedAppUrl() {
        return ADVANCED_APP_ENABLED && !TextUtils.isEmpty(ADVANCED_APP_URL);
    }

    public boolean shouldForceFreeContests() {
        return false;
    }

    public void subscribe(FlagListener listener) {
        // The contains check stops duplicate entries, yet a repeated subscribe still calls the
        // listener again with the values.
        if (!subscribers.contains(listener)) subscribers.add(listener);
        listener.onFlagsChanged(WALLET_ENABLED, ADVANCED_APP_ENABLED, ADVANCED_APP_URL);
    }

    public void unsubscribe(FlagListener listener) {
        subscribers.remove(listener);
    }
}
