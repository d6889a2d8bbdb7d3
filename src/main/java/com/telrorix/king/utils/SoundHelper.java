/*
 * Shows a short toast through the application context; errorToast and cancelToast also play the
 * ERROR or CANCEL cue through SoundManager, while infoToast is silent. A null context makes any
 * method return without doing anything.
 */
package com.telrorix.king.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts; error and cancel toasts also play a matching sound cue.
 */
public final class SoundHelper {

    private SoundHelper() { }

    public static void errorToast(Context ctx, String msg) {
        if (ctx == null) return;
        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        // The cue still obeys SoundManager's SFX switch and repeat window, so the toast can appear
        // without a sound.
        SoundManager.get(ctx).play(SoundManager.ERROR);
    }

    public static void cancelToast(Context ctx, String msg) {
        if (ctx == null) return;
        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        SoundManager.get(ctx).play(SoundManager.CANCEL);
    }

    public static void infoToast(Context ctx, String msg) {
        if (ctx == null) return;
        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
