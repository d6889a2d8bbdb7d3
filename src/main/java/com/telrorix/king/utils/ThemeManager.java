package com.telrorix.king.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Manages app theme (Light / Dark / System).
 *
 * To apply the stored theme:
 *   ThemeManager.applySavedTheme(ctx);
 *
 * To change theme from Settings:
 *   ThemeManager.setMode(ctx, ThemeManager.MODE_LIGHT);
 */
public final class ThemeManager {

    public static final int MODE_SYSTEM = 0;
    public static final int MODE_LIGHT  = 1;   // always light
    public static final int MODE_DARK   = 2;   // always dark

    private static final String PREF_NAME = "theme_prefs";
    private static final String KEY_MODE  = "theme_mode";

    private ThemeManager() {}

    // ── Persist ──────────────────────────────────────────────────────────────

    public static int getSavedMode(Context ctx) {
        // Dark is the default when nothing has been saved.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_MODE, MODE_DARK);   // default to DARK
    }

    /**
     * Any int is stored as given. A value other than 1 or 2 is applied as follow-system.
     */
    public static void setMode(Context ctx, int mode) {
        ctx.getApplicationContext()
           .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
           .edit()
           .putInt(KEY_MODE, mode)
           .apply();
        applyMode(mode);
    }

    /**
     * Applies the stored theme mode as the default night mode.
     */
    public static void applySavedTheme(Context ctx) {
        applyMode(getSavedMode(ctx));
    }

    /**
     * AppCompat recreates running activities when the default night mode changes.
     */
    private static void applyMode(int mode) {
        switch (mode) {
            case MODE_LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case MODE_DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case MODE_SYSTEM:
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Returns true when the currently active theme is a dark variant. */
    public static boolean isDarkModeActive(Context ctx) {
        // Unknown saved values fall through to the system flag, matching the default branch in
        // applyMode.
        int savedMode = getSavedMode(ctx);
        if (savedMode == MODE_DARK) return true;
        if (savedMode == MODE_LIGHT) return false;
        // System mode - read the OS night flag
        return (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
