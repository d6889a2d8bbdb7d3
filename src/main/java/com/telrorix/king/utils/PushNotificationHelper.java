/*
 * Posts styled Android notifications for social, wallet and referral events, each opening an app
 * screen when tapped. Every public show method fills a private fluent Builder with a channel,
 * accent colour, icons, texts, a tag and a PendingIntent, then calls show(). show() makes sure the
 * two channels exist, resolves a circular avatar bitmap from inline base64, a Glide download or a
 * local placeholder, and only then builds and posts the notification. A channel-created flag and a
 * PendingIntent request-code counter are static state shared by all callers.
 */
package com.telrorix.king.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.ReferActivity;
import com.telrorix.king.activitiys.TransactionsActivity;
import com.telrorix.king.activitiys.WithdrawActivity;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper for posting in-app push notifications.
 *
 * <ul>
 *   <li>Avatar circle as the large icon, title + body beside it,
 *       brand-accent colour via {@code setColor}.</li>
 *   <li>Notification channels (Android 8+):
 *     <ul>
 *       <li>{@code diceroll_social}  — friend &amp; game requests (high importance, lights+vibrate).</li>
 *       <li>{@code diceroll_wallet}  — deposit &amp; withdraw status (high importance, own colour/vibration).</li>
 *     </ul>
 *   </li>
 *   <li>Avatar is loaded with Glide on the main thread and cropped to a
 *       circle bitmap. If the photo is missing we fall back to a
 *       DiceBear URL (built from {@link AvatarUtils}); if THAT
 *       fails we render the app's default profile placeholder.</li>
 *   <li>The notification id is derived from its tag, so notifications
 *       with the same tag replace each other.</li>
 * </ul>
 */
public final class PushNotificationHelper {

    // ---------- Channel IDs / names ----------
    public static final String CH_SOCIAL_ID   = "diceroll_social";
    /**
     * The names and descriptions are what the user sees for each channel in the system
     * notification settings; the ids are what postNow hands to NotificationCompat.Builder.
     */
    public static final String CH_SOCIAL_NAME = "Social";
    public static final String CH_SOCIAL_DESC = "Friend & game request alerts";
    /**
     * The wallet channel carries the withdraw, deposit and both referral notifications below, not
     * only money transfers.
     */
    public static final String CH_WALLET_ID   = "diceroll_wallet";
    public static final String CH_WALLET_NAME = "Wallet";
    public static final String CH_WALLET_DESC = "Deposit & withdraw status alerts";

    /**
     * Source of PendingIntent request codes: each intentFor call takes the next value (2001, 2002,
     * ...), so pending intents for the same activity with different extras stay distinct. The
     * counter starts again at 2000 whenever the process restarts.
     */
    private static final AtomicInteger ID_GEN = new AtomicInteger(2000);
    /**
     * Set once channel setup has run, or was not needed before Android 8. It is volatile so a
     * write on one thread is seen by others, but no lock guards it, so two simultaneous first
     * calls may both create the channels; creating a channel with an existing id does not add a
     * second one.
     */
    private static volatile boolean sChannelsCreated = false;

    private PushNotificationHelper() {}

    // ---------- Channel setup ----------

    public static void ensureChannels(Context ctx) {
        if (sChannelsCreated) return;
        // Channels exist only from Android 8 (API 26). On older versions the flag is still set
        // below, so later calls return at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the method returns before setting the flag, so the
            // next show() tries again.
            if (nm == null) return;

            // Once a channel exists on a device, the system keeps the importance and behaviour it
            // was created with, so edits to importance, lights or vibration here reach only new
            // installs or a new channel id.
            NotificationChannel social = new NotificationChannel(
                    CH_SOCIAL_ID, CH_SOCIAL_NAME, NotificationManager.IMPORTANCE_HIGH);
            social.setDescription(CH_SOCIAL_DESC);
            social.enableLights(true);
            social.setLightColor(0xFFFFD166);
            social.enableVibration(true);
            // Vibration patterns alternate wait and vibrate times in milliseconds: start at once,
            // buzz 180, pause 100, buzz 180.
            social.setVibrationPattern(new long[]{0, 180, 100, 180});
            social.setShowBadge(true);

            NotificationChannel wallet = new NotificationChannel(
                    CH_WALLET_ID, CH_WALLET_NAME, NotificationManager.IMPORTANCE_HIGH);
            wallet.setDescription(CH_WALLET_DESC);
            wallet.enableLights(true);
            wallet.setLightColor(0xFF32D583); // green for money
            wallet.enableVibration(true);
            // The wallet pattern uses 240 ms pulses with a 120 ms gap, so it differs from the
            // social channel's pattern.
            wallet.setVibrationPattern(new long[]{0, 240, 120, 240});
            wallet.setShowBadge(true);

            nm.createNotificationChannel(social);
            nm.createNotificationChannel(wallet);
        }
        sChannelsCreated = true;
    }

    // ---------- Public show() entry points ----------

    /** A friend has come online. */
    public static void showFriendOnline(Context ctx, String name, String photo, String fromUid) {
        // A null context is silently ignored; every public entry point has this guard because
        // Builder calls getApplicationContext on it.
        if (ctx == null) return;
        // The tag is per sender, so a later online event from the same friend replaces the earlier
        // notification. A missing uid becomes friend_online_x, which all such senders share.
        Builder b = new Builder(ctx)
                .channel(CH_SOCIAL_ID)
                .accent(0xFF22C55E)
                .smallIcon(R.drawable.ic_notif_friend_online)
                .title((TextUtils.isEmpty(name) ? "Friend" : name) + " is online")
                .text("Tap Social → Friends to invite for a match")
                .tag("friend_online_" + safeKey(fromUid))
                .photo(photo, name, fromUid, false)
                .contentIntent(socialIntent(ctx));
        b.show();
    }

    /** Someone sent you a friend request. */
    public static void showFriendRequest(Context ctx, String name, String photo, String fromUid) {
        if (ctx == null) return;
        // Requests from one sender replace each other through friend_req_<uid>; the photo, name
        // and uid feed the avatar lookup in loadAvatarBitmap.
        Builder b = new Builder(ctx)
                .channel(CH_SOCIAL_ID)
                .accent(0xFF60A5FA)
                .smallIcon(R.drawable.ic_notif_friend_request)
                .title("New friend request")
                .text((TextUtils.isEmpty(name) ? "Someone" : name) + " wants to be your friend")
                .tag("friend_req_" + safeKey(fromUid))
                .photo(photo, name, fromUid, false)
                .contentIntent(socialIntent(ctx));
        b.show();
    }

    /** Your friend request was accepted. */
    public static void showFriendAccepted(Context ctx, String name, String photo, String fromUid) {
        if (ctx == null) return;
        Builder b = new Builder(ctx)
                .channel(CH_SOCIAL_ID)
                .accent(0xFF34D399)
                .smallIcon(R.drawable.ic_notif_friend_accepted)
                .title("Friend request accepted")
                .text((TextUtils.isEmpty(name) ? "Someone" : name) + " accepted your friend request")
                .tag("friend_acc_" + safeKey(fromUid))
                .photo(photo, name, fromUid, false)
                .contentIntent(socialIntent(ctx));
        b.show();
    }

    /** A friend wants to play a game with you.
     *
     *  <p>Tapping this notification opens {@link CustomContestWaitingActivity};
     *  when a contest id is known it is passed along with
     *  {@code is_host=false} and {@code spectator_only=true}.</p> */
    public static void showGameRequest(Context ctx, String name, String photo, String fromUid, String contestId) {
        if (ctx == null) return;
        // CLEAR_TOP removes activities above an existing instance of the waiting screen in its
        // task, so tapping does not pile copies on top of it.
        Intent open = new Intent(ctx, CustomContestWaitingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Without a contest id the activity is opened with none of the contest_id, is_host or
        // spectator_only extras.
        if (!TextUtils.isEmpty(contestId)) {
            open.putExtra("contest_id", contestId);
            open.putExtra("is_host", false);
            open.putExtra("spectator_only", true);
        }
        // The tag prefers the contest id, so repeat invites for one contest replace each other.
        // Only a null contest id falls back to the sender uid; an empty one gives safeKey("") =
        // "x" and the tag game_req_x.
        Builder b = new Builder(ctx)
                .channel(CH_SOCIAL_ID)
                .accent(0xFFFFD166)
                .smallIcon(R.drawable.ic_notif_game_invite)
                .title("Game invite")
                .text((TextUtils.isEmpty(name) ? "Someone" : name) + " wants to play with you. Tap to join")
                .tag("game_req_" + safeKey(contestId == null ? fromUid : contestId))
                .photo(photo, name, fromUid, false)
                .contentIntent(intentFor(ctx, open));
        b.show();
    }

    /** Your match is starting. Tied to the contest's id so re-fires replace. */
    public static void showGameStarted(Context ctx, String name, String photo, String contestId) {
        if (ctx == null) return;
        // The uid passed to photo() is null, so when photo is empty the avatar URL is built from
        // the name with a null uid.
        Builder b = new Builder(ctx)
                .channel(CH_SOCIAL_ID)
                .accent(0xFFFF6B6B)
                .smallIcon(R.drawable.ic_notif_game_started)
                .title("Match starting!")
                .text("Your match is starting now — tap to join")
                .tag("game_started_" + safeKey(contestId))
                .photo(photo, name, null, false)
                .contentIntent(mainIntent(ctx));
        b.show();
    }

    /** Withdraw request submitted (pending). */
    public static void showWithdrawPending(Context ctx, long amount, String upi) {
        if (ctx == null) return;
        // The tag uses only the amount, so two pending withdrawals of 500 both get
        // withdraw_pending_500 and the second replaces the first. No photo() call is made, so the
        // avatar path runs with null photo, name and uid.
        Builder b = new Builder(ctx)
                .channel(CH_WALLET_ID)
                .accent(0xFFFFB347)
                .smallIcon(R.drawable.ic_notif_withdraw_pending)
                .title("Withdraw request submitted")
                .text("₹" + amount + " withdraw request pending" + (TextUtils.isEmpty(upi) ? "" : " to " + upi))
                .tag("withdraw_pending_" + amount)
                .contentIntent(intentFor(ctx, new Intent(ctx, TransactionsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        b.show();
    }

    /** Withdraw completed and transferred. */
    public static void showWithdrawComplete(Context ctx, long amount, String upi) {
        if (ctx == null) return;
        // Appending the current time gives every completion its own tag, so completed withdrawals
        // stack instead of replacing each other, unlike the pending one.
        Builder b = new Builder(ctx)
                .channel(CH_WALLET_ID)
                .accent(0xFF32D583)
                .smallIcon(R.drawable.ic_notif_withdraw_complete)
                .title("Withdraw successful ✓")
                .text("₹" + amount + " transferred" + (TextUtils.isEmpty(upi) ? "" : " to " + upi))
                .bigText("Your withdraw of ₹" + amount + " has been completed successfully"
                        + (TextUtils.isEmpty(upi) ? "" : " and sent to " + upi)
                        + ". Tap to view full history.")
                .tag("withdraw_done_" + amount + "_" + System.currentTimeMillis())
                .contentIntent(intentFor(ctx, new Intent(ctx, WithdrawActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        b.show();
    }

    /** Deposit / recharge completed — text-only notification. */
    public static void showDepositComplete(Context ctx, long amount) {
        if (ctx == null) return;
        // Uses the same time-stamped tag as withdraw completion, so each deposit stays as a
        // separate entry.
        Builder b = new Builder(ctx)
                .channel(CH_WALLET_ID)
                .accent(0xFF32D583)
                .smallIcon(R.drawable.ic_notif_deposit)
                .title("Deposit successful ✓")
                .text("₹" + amount + " added to your wallet")
                .bigText("Your deposit of ₹" + amount + " was successful and has been credited to your wallet. Tap to view transactions.")
                .tag("deposit_done_" + amount + "_" + System.currentTimeMillis())
                .contentIntent(intentFor(ctx, new Intent(ctx, TransactionsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        b.show();
    }

    /** A new user joined Dice King using your referral code.
     *  Posted to the WALLET channel. */
    public static void showReferralJoined(Context ctx, String friendName, String friendPhoto, String friendUid) {
        if (ctx == null) return;
        // Reuses the deposit small icon on the wallet channel. The tag is keyed by the friend's
        // uid, so a repeated join event for the same friend replaces the earlier one.
        Builder b = new Builder(ctx)
                .channel(CH_WALLET_ID)
                .accent(0xFFFFD166)
                .smallIcon(R.drawable.ic_notif_deposit)
                .title("🎁 New referral joined!")
                .text((TextUtils.isEmpty(friendName) ? "Someone" : friendName) + " used your referral code")
                .bigText((TextUtils.isEmpty(friendName) ? "Someone" : friendName)
                        + " just joined Dice King using your referral code. You will earn bonus coins as soon as they make their first recharge of ₹49 or more. Tap to view your referral history.")
                .tag("refer_joined_" + safeKey(friendUid))
                .photo(friendPhoto, friendName, friendUid, false)
                .contentIntent(intentFor(ctx, new Intent(ctx, ReferActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        b.show();
    }

    /** You earned a referral bonus because your referred friend recharged. */
    public static void showReferralEarning(Context ctx, long bonus, String friendName) {
        if (ctx == null) return;
        // The tag is only a timestamp, so every bonus shows separately. With no photo() call, the
        // avatar path gets null photo, name and uid.
        Builder b = new Builder(ctx)
                .channel(CH_WALLET_ID)
                .accent(0xFF32D583)
                .smallIcon(R.drawable.ic_notif_deposit)
                .title("💰 Referral bonus earned")
                .text("+" + bonus + " coins from " + (TextUtils.isEmpty(friendName) ? "your referral" : friendName))
                .bigText("You just earned +" + bonus + " coins because "
                        + (TextUtils.isEmpty(friendName) ? "your referral" : friendName)
                        + " recharged. Keep inviting friends to earn more!")
                .tag("refer_earn_" + System.currentTimeMillis())
                .contentIntent(intentFor(ctx, new Intent(ctx, ReferActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        b.show();
    }

    // ============================================================
    //                      Internals
    // ============================================================

    private static String safeKey(String s) {
        // Null or empty input becomes "x". Any character other than a letter, digit, underscore or
        // hyphen becomes an underscore, so "ab.c@d" gives "ab_c_d"; "a.b" and "a@b" both give
        // "a_b" and would share a tag.
        if (TextUtils.isEmpty(s)) return "x";
        return s.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static PendingIntent socialIntent(Context ctx) {
        // The openTab extra with the value social is the only difference from mainIntent, which
        // opens MainActivity with no extras.
        Intent i = new Intent(ctx, MainActivity.class)
                .putExtra("openTab", "social")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intentFor(ctx, i);
    }

    private static PendingIntent mainIntent(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intentFor(ctx, i);
    }

    private static PendingIntent intentFor(Context ctx, Intent i) {
        // UPDATE_CURRENT replaces the extras of a matching existing PendingIntent. IMMUTABLE is
        // required from Android 12 (API 31), where creating one without a mutability flag throws.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        // A fresh request code on every call means each tap target is a separate PendingIntent, so
        // the UPDATE_CURRENT match only arises once the counter repeats a value.
        return PendingIntent.getActivity(ctx, ID_GEN.incrementAndGet(), i, flags);
    }

    /**
     * Non-blocking avatar load. Glide requests are started on the main
     * thread; the download happens on Glide's background pool.
     *
     * Pipeline:
     *   1. data-URI / inline base64 → decode + crop to circle (caller thread)
     *   2. photo URL                → Glide async + crop
     *   3. No photo                 → DiceBear URL → Glide async
     *   4. Load failed / Glide error → local placeholder drawable → bitmap
     *   5. Placeholder unavailable  → callback is invoked with NULL bitmap.
     */
    private static void loadAvatarBitmap(Context ctx, String photo,
                                         String name, String uid, boolean isBot,
                                         BitmapReady cb) {
        // Glide's into() must be called on the main thread, and this method may be called from any
        // thread, so the load is posted through this handler.
        Handler ui = new Handler(Looper.getMainLooper());

        // 1. Inline data-URI / long base64 — resolve on caller thread (cheap).
        if (!TextUtils.isEmpty(photo)
                && (photo.startsWith("data:") || photo.length() > 200)) {
            // A string is treated as inline image data when it starts with data: or is longer than
            // 200 characters. A plain URL that long also enters here; when it yields no bitmap,
            // control continues to the Glide load with the same string.
            try {
                String data = photo;
                int comma = data.indexOf(',');
                // For data:image/png;base64,AAAA only the part after the first comma is decoded; a
                // string without a comma is decoded whole.
                if (comma > 0) data = data.substring(comma + 1);
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp != null) {
                    // In this branch the callback runs synchronously on the caller's thread, while
                    // the Glide paths call back later on the main thread.
                    cb.onReady(toCircle(bmp));
                    return;
                }
            } catch (Throwable ignored) {}
        }

        // 2 / 3. Pick a URL and kick off a Glide async load.
        final String url = !TextUtils.isEmpty(photo)
                ? photo
                : AvatarUtils.buildDiceBearUrl(name, uid, isBot);
        // A photo string not decoded above is loaded as a URL; an empty one is replaced by the
        // avatar URL built from name, uid and the bot flag.
        ui.post(() -> {
            try {
                // The application context ties the request to the app's lifetime rather than to an
                // activity. The 8000 ms timeout bounds the network fetch, and override(192, 192)
                // asks Glide for a bitmap sized for a large icon.
                Glide.with(ctx.getApplicationContext())
                        .asBitmap()
                        .load(url)
                        .timeout(8000)
                        .override(192, 192)
                        .into(new CustomTarget<Bitmap>() {
                            @Override public void onResourceReady(@NonNull Bitmap resource,
                                                                  @Nullable Transition<? super Bitmap> transition) {
                                // toCircle draws the resource into a new bitmap, so the
                                // notification never holds the bitmap Glide owns.
                                cb.onReady(toCircle(resource));
                            }
                            // Left empty because this target keeps no reference to the resource
                            // after onResourceReady.
                            @Override public void onLoadCleared(@Nullable Drawable placeholder) { }
                            @Override public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // Fall all the way through to the local placeholder drawable.
                                Bitmap fb = drawableToBitmap(ctx, R.drawable.ic_profile_placeholder);
                                // A null placeholder still reaches the callback, so postNow runs
                                // anyway and posts without a large icon.
                                cb.onReady(fb == null ? null : toCircle(fb));
                            }
                        });
            } catch (Throwable t) {
                // 4. Glide unavailable — local drawable fallback.
                Bitmap fb = drawableToBitmap(ctx, R.drawable.ic_profile_placeholder);
                // Any exception while starting the load takes the same placeholder route, so the
                // callback is still called on this path.
                cb.onReady(fb == null ? null : toCircle(fb));
            }
        });
    }

    private static Bitmap drawableToBitmap(Context ctx, int res) {
        try {
            Drawable d = ContextCompat.getDrawable(ctx, res);
            if (d == null) return null;
            // The intrinsic size is -1 for drawables without one; Math.max raises it to at least 1
            // before the minimum below.
            int w = Math.max(1, d.getIntrinsicWidth());
            int h = Math.max(1, d.getIntrinsicHeight());
            // Vector drawables sometimes report 0; force a reasonable minimum.
            if (w < 96) w = 192;
            if (h < 96) h = 192;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Clip an arbitrary bitmap to a circular, antialiased avatar. */
    private static Bitmap toCircle(Bitmap src) {
        // The shorter side sets the output size. For 300×200 the size is 200 and the offsets are x
        // = 50, y = 0, which gives a centred square.
        int size = Math.min(src.getWidth(), src.getHeight());
        if (size <= 0) size = 192;
        // Crop to square first (centre-crop)
        Bitmap square = src;
        // Square inputs skip the copy and are shaded directly.
        if (src.getWidth() != src.getHeight()) {
            int x = (src.getWidth() - size) / 2;
            int y = (src.getHeight() - size) / 2;
            try {
                square = Bitmap.createBitmap(src, Math.max(0, x), Math.max(0, y), size, size);
            } catch (Throwable ignored) {
                square = src;
                size = Math.min(src.getWidth(), src.getHeight());
            }
        }
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The centre and radius are half the side, so a 200 px square gives a circle of radius 100
        // that touches all four edges.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        // Subtle translucent white ring around the avatar.
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        // The stroke width scales with size but never drops below 2 px: 200/32 gives 6.25 px,
        // while 48/32 gives 1.5, which is raised to 2.
        ring.setStrokeWidth(Math.max(2f, size / 32f));
        // An alpha of 80 out of 255 makes the ring roughly one third opaque white.
        ring.setColor(Color.argb(80, 255, 255, 255));
        // Drawing at the radius minus half the stroke keeps the whole ring inside the bitmap
        // instead of clipping its outer half.
        canvas.drawCircle(r, r, r - ring.getStrokeWidth() / 2f, ring);
        return out;
    }

    /**
     * Fluent builder so call-sites read like a sentence.
     */
    private static class Builder {
        final Context ctx;
        /**
         * These defaults apply only when a setter is skipped. Every show method here sets the
         * channel, accent, small icon, title, text, tag and content intent; only bigText and photo
         * are optional.
         */
        String channelId  = CH_SOCIAL_ID;
        int    accent     = 0xFFFFD166;
        int    smallIcon  = R.drawable.ic_notif_bell;
        CharSequence title = "Notification";
        CharSequence text  = "";
        /**
         * A null bigText means no expanded text of its own; postNow then reuses text for the
         * expanded view only when an avatar exists.
         */
        CharSequence bigText = null;
        String tag         = "notif";
        /**
         * photo, name, uid and isBot stay null or false for notifications that never call photo(),
         * and are passed unchanged to loadAvatarBitmap.
         */
        String photo       = null;
        String name        = null;
        String uid         = null;
        boolean isBot      = false;
        PendingIntent contentIntent = null;

        /**
         * Keeping only the application context means the asynchronous avatar load and the later
         * post do not hold an activity alive.
         */
        Builder(Context c) { this.ctx = c.getApplicationContext(); }
        Builder channel(String id)          { this.channelId = id; return this; }
        Builder accent(int c)               { this.accent = c;    return this; }
        Builder smallIcon(int res)          { this.smallIcon = res; return this; }
        Builder title(CharSequence t)       { this.title = t;     return this; }
        Builder text(CharSequence t)        { this.text = t;      return this; }
        Builder bigText(CharSequence t)     { this.bigText = t;   return this; }
        /**
         * A null tag is stored as "n", so tag is never null once set.
         */
        Builder tag(String t)               { this.tag = (t == null ? "n" : t); return this; }
        Builder contentIntent(PendingIntent i) { this.contentIntent = i; return this; }
        Builder photo(String photo, String name, String uid, boolean bot) {
            this.photo = photo; this.name = name; this.uid = uid; this.isBot = bot;
            return this;
        }

        /**
         * The channels are ensured first because on Android 8+ a notification posted to a channel
         * that does not exist is not shown.
         */
        void show() {
            // 1. Guarantee the channels exist (nothing to create pre-Oreo).
            ensureChannels(ctx);

            // 2. Asynchronously fetch the avatar, then post. Even if the
            //    bitmap can't be resolved we still post, just without a
            //    large icon.
            loadAvatarBitmap(ctx, photo, name, uid, isBot, bmp -> postNow(bmp));
        }

        /**
         * Runs on whatever thread the avatar callback uses: the caller's thread for inline images,
         * otherwise the main thread.
         */
        private void postNow(Bitmap avatar) {
            try {
                // On Android 8+ the channel's importance, sound and vibration govern delivery; the
                // priority, defaults and setVibrate values take effect on older versions.
                NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, channelId)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setColor(accent)          // ← brand-accent tint
                        .setColorized(false)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                        // Per-notification vibration pattern, matching the social channel.
                        .setVibrate(new long[]{0, 180, 100, 180});
                if (avatar != null) n.setLargeIcon(avatar);
                // With bigText, the expanded view shows it under the same title. Without it but
                // with an avatar, the short text is reused as the expanded body. With neither, no
                // style is set.
                if (!TextUtils.isEmpty(bigText)) {
                    NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle()
                            .bigText(bigText).setBigContentTitle(title);
                    if (avatar != null) big.bigText(bigText);
                    n.setStyle(big);
                } else if (avatar != null) {
                    // Expandable style for short text when an avatar is present.
                    n.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                }
                if (contentIntent != null) n.setContentIntent(contentIntent);
                NotificationManager nm = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // The id is the tag's hashCode, and the system identifies a notification by
                    // tag and id together. An identical tag always overwrites, while different
                    // tags with colliding hashes still coexist.
                    int notifId = ((tag == null ? "n" : tag).hashCode());
                    nm.notify(tag, notifId, n.build());
                }
            } catch (SecurityException ignored) {
                // Notification permission not granted.
            } catch (Throwable ignored) { }
        }
    }

    /** Receives the resolved avatar bitmap (may be null). */
    interface BitmapReady { void onReady(@Nullable Bitmap bitmap); }
}
