package com.telrorix.king.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Advanced App manager; all methods are no-ops.
 */
public final class AdvanceAppManager {

    /**
     * This class cannot be instantiated, and both of its static methods return without doing
     * anything.
     */
    private AdvanceAppManager() {}

    /** No-op. */
    public static void checkAndShow(final Activity activity) {
        // intentionally empty
    }

    /** No-op. */
    public static void resetShownState(final Context ctx) {
        // intentionally empty
    }
}
