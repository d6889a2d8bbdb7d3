/*
 * Colours the status and navigation bars with the bg_deep_dark resource and picks light or dark
 * bar icons from the current configuration's night flag. applyDarkSystemBars simply forwards to
 * applyThemeSystemBars.
 */
package com.telrorix.king.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.telrorix.king.R;

/**
 * Helpers that ensure system bars adapt to light/dark theme.
 */
public final class UiUtils {

    private UiUtils() { }

    public static void applyDarkSystemBars(AppCompatActivity activity) {
        applyThemeSystemBars(activity);
    }

    public static void applyThemeSystemBars(AppCompatActivity activity) {
        if (activity == null) return;
        Window w = activity.getWindow();
        // Passing true lets the system reserve space for the bars, so content is laid out between
        // them rather than under them.
        WindowCompat.setDecorFitsSystemWindows(w, true);
        // Reads the resolved configuration, not the app's saved theme choice.
        boolean dark = isDarkModeActive(activity);
        int color = ContextCompat.getColor(activity, R.color.bg_deep_dark);
        w.setStatusBarColor(color);
        w.setNavigationBarColor(color);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(w, w.getDecorView());
        if (controller != null) {
            // Light bars get dark icons; they are requested only when night mode is off.
            controller.setAppearanceLightStatusBars(!dark);
            controller.setAppearanceLightNavigationBars(!dark);
        }
    }

    /**
     * True only when the configuration's night bits equal UI_MODE_NIGHT_YES; an undefined night
     * setting counts as light.
     */
    public static boolean isDarkModeActive(Context ctx) {
        return (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
