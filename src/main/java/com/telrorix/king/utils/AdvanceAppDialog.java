package com.telrorix.king.utils;

import android.app.Activity;

/**
 * Advanced App dialog; no-op.
 */
public final class AdvanceAppDialog {

    private AdvanceAppDialog() {}

    /**
     * Ignores both arguments; calling it never shows anything.
     */
    public static void show(final Activity activity, final String apkUrl) {
        // intentionally empty
    }
}
