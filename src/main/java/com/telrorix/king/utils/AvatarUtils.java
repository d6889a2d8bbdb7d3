package com.telrorix.king.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telrorix.king.R;

/**
 * Single place for avatar URLs and loading photos with Glide.
 * Falls back to a DiceBear avatar based on user name/uid/bot state.
 */
public final class AvatarUtils {

    private AvatarUtils() {}

    private static final String HUMAN_STYLE = "avataaars-neutral";
    private static final String BOT_STYLE   = "bottts-neutral";

    /** Simple load — shows photo if available, otherwise a default DiceBear avatar. */
    public static void loadAvatar(ImageView target, String photo) {
        loadAvatar(target, photo, null, null, false);
    }

    /**
     * Loads avatar into the target ImageView.
     * - photo: Base64 data URI or HTTP URL — used first if non-empty
     * - name/uid/isBot: used to build a DiceBear fallback avatar if photo is empty
     */
    public static void loadAvatar(ImageView target, String photo, String name, String uid, boolean isBot) {
        if (target == null) return;

        if (!TextUtils.isEmpty(photo)) {
            if (tryLoadBase64(target, photo)) return;
            loadUrl(target, photo);
            return;
        }

        loadUrl(target, buildDiceBearUrl(name, uid, isBot));
    }

    /**
     * Deterministic DiceBear URL based on name + uid.
     * The same name and uid always give the same avatar.
     */
    public static String buildDiceBearUrl(String name, String uid, boolean isBot) {
        String safeName = TextUtils.isEmpty(name) ? (isBot ? "Bot" : "Player") : name.trim();
        String safeUid  = TextUtils.isEmpty(uid)  ? "default" : uid.trim();
        String seed     = (safeName + "_" + safeUid).replace(' ', '_');
        String style    = isBot ? BOT_STYLE : HUMAN_STYLE;

        return "https://api.dicebear.com/9.x/" + style + "/png?seed=" + Uri.encode(seed);
    }

    private static boolean tryLoadBase64(ImageView target, String photo) {
        if (!photo.startsWith("data:") && photo.length() <= 200) return false;
        try {
            String b64 = photo;
            int comma = b64.indexOf(',');
            if (comma > 0) b64 = b64.substring(comma + 1);
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp == null) return false;
            Glide.with(target)
                    .load(bmp)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .circleCrop()
                    .into(target);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void loadUrl(ImageView target, String url) {
        Glide.with(target)
                .load(url)
                .placeholder(R.drawable.ic_profile_placeholder)
                .error(R.drawable.ic_profile_placeholder)
                .circleCrop()
                .into(target);
    }
}
