/*
 * Shows a banner at the top of the foreground activity whenever a new entry arrives in the
 * signed-in user's social notification list, and posts a matching system notification for known
 * types. A single instance, built by init from the Application, tracks the resumed activity
 * through lifecycle callbacks and attaches or detaches its database listener as the auth state
 * changes. The listener reads the newest 20 entries and skips any that are already seen, already
 * handled, or created before attachment minus a grace window. Each remaining entry becomes an
 * InAppNotification that is shown, posted to the phone and marked seen. Banners animate in, play a
 * sound and dismiss after a delay or on tap, and tapping a game type opens the related screen.
 */
package com.telrorix.king.utils.social;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;
import com.telrorix.king.models.social.InAppNotification;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.PushNotificationHelper;
import com.telrorix.king.utils.SoundManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.HashSet;
import java.util.Set;

/**
 * Standalone in-app notification banner with avatar image support.
 * Plays a sound on every show and also posts a phone notification.
 */
@SuppressWarnings({"StaticFieldLeak", "deprecation", "FieldCanBeLocal"})
public final class InAppNotifManager {

    // Holds the one instance created by init; get returns null until init has run.
    private static InAppNotifManager INSTANCE;

    private final Application app;
    // The currently resumed activity, or null between a pause and the next resume; banners appear
    // only on this activity.
    private Activity fg;
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Keys already handled under the current attachment, so a re-delivered child is not shown
    // twice; cleared on every detach, including the one at the start of each attach.
    private final Set<String> shownIds = new HashSet<>();
    private DatabaseReference notifRef;
    private ChildEventListener listener;
    // Wall-clock time of the latest attach; entries created before this minus ATTACH_GRACE_MS are
    // treated as backlog.
    private long attachedAt = 0;
    private static final long ATTACH_GRACE_MS = 1500;

    private InAppNotifManager(Application app) {
        this.app = app;
        // Channels are set up before any phone notification can be posted; a failure here is
        // ignored.
        try { PushNotificationHelper.ensureChannels(app); } catch (Exception ignored) {}
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(@NonNull Activity a) { fg = a; }
            // fg is cleared only if the paused activity is still the stored one, so a pause that
            // arrives after another activity's resume does not wipe it.
            @Override public void onActivityPaused(@NonNull Activity a) { if (fg == a) fg = null; }
            @Override public void onActivityCreated(@NonNull Activity a, Bundle b) {}
            @Override public void onActivityStarted(@NonNull Activity a) {}
            @Override public void onActivityStopped(@NonNull Activity a) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) {}
            @Override public void onActivityDestroyed(@NonNull Activity a) {}
        });
        // Moves the notification listener to the newly signed-in user, or removes it on sign-out.
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            if (auth.getCurrentUser() != null) attachListener();
            else detachListener();
        });
        // attachListener detaches first, so attaching both here and from the auth listener still
        // leaves a single listener.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) attachListener();
    }

    // Creation is lazy and synchronized, so later calls return the first instance whatever
    // Application they pass.
    public static synchronized InAppNotifManager init(Application app) {
        if (INSTANCE == null) INSTANCE = new InAppNotifManager(app);
        return INSTANCE;
    }

    public static synchronized InAppNotifManager get() { return INSTANCE; }

    private void attachListener() {
        detachListener();
        String uid = FirebaseHelper.uid();
        if (uid == null) return;
        notifRef = SocialHelper.notifsOf(uid);
        attachedAt = System.currentTimeMillis();
        // Without an orderBy the query orders by key, so the initial replay is limited to the last
        // 20 children in key order.
        Query q = notifRef.limitToLast(20);
        listener = new ChildEventListener() {
            @Override public void onChildAdded(@NonNull DataSnapshot snap, String prev) {
                String key = snap.getKey();
                if (key == null || shownIds.contains(key)) return;
                Long createdAt = snap.child("createdAt").getValue(Long.class);
                // A missing createdAt becomes 0, which falls below any floor, so such an entry is
                // recorded but never shown.
                if (createdAt == null) createdAt = 0L;
                Boolean alreadySeen = snap.child("seen").getValue(Boolean.class);
                if (alreadySeen != null && alreadySeen) { shownIds.add(key); return; }
                // Example: an attach at 1000000 ms gives a floor of 998500; an entry created at
                // 999000 is shown, while one created at 998000 is only recorded.
                long graceFloor = attachedAt - ATTACH_GRACE_MS;
                if (createdAt < graceFloor) { shownIds.add(key); return; }
                // Recorded before showing, so a repeated delivery of the same key returns early.
                shownIds.add(key);
                InAppNotification n = new InAppNotification();
                n.key = key;
                n.type = snap.child("type").getValue(String.class);
                n.title = snap.child("title").getValue(String.class);
                n.message = snap.child("message").getValue(String.class);
                n.fromUid = snap.child("fromUid").getValue(String.class);
                n.fromName = snap.child("fromName").getValue(String.class);
                n.fromPhoto = snap.child("fromPhoto").getValue(String.class);
                n.contestId = snap.child("contestId").getValue(String.class);
                n.createdAt = createdAt;
                showNotif(n);
                firePhoneNotification(n);
                // Writing seen=true makes the alreadySeen check skip this entry after any later
                // reattach.
                snap.getRef().child("seen").setValue(true);
            }
            @Override public void onChildChanged(@NonNull DataSnapshot s, String p) {}
            @Override public void onChildRemoved(@NonNull DataSnapshot s) {}
            @Override public void onChildMoved(@NonNull DataSnapshot s, String p) {}
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        };
        q.addChildEventListener(listener);
    }

    private void detachListener() {
        if (notifRef != null && listener != null) notifRef.removeEventListener(listener);
        notifRef = null; listener = null; shownIds.clear();
    }

    private void firePhoneNotification(InAppNotification n) {
        // Types outside the five listed post no phone notification, though they still get a
        // banner.
        if (n == null || n.type == null) return;
        try {
            switch (n.type) {
                case "FRIEND_ONLINE": PushNotificationHelper.showFriendOnline(app, n.fromName, n.fromPhoto, n.fromUid); break;
                case "FRIEND_REQUEST": PushNotificationHelper.showFriendRequest(app, n.fromName, n.fromPhoto, n.fromUid); break;
                case "FRIEND_ACCEPTED": PushNotificationHelper.showFriendAccepted(app, n.fromName, n.fromPhoto, n.fromUid); break;
                case "GAME_REQUEST": PushNotificationHelper.showGameRequest(app, n.fromName, n.fromPhoto, n.fromUid, n.contestId); break;
                case "GAME_STARTED": PushNotificationHelper.showGameStarted(app, n.fromName, n.fromPhoto, n.contestId); break;
            }
        } catch (Throwable ignored) {}
    }

    private void showNotif(final InAppNotification n) {
        // View work has to run on the main thread, and fg is read there at show time; with no
        // foreground activity the banner is dropped while the phone notification still goes out.
        ui.post(() -> {
            final Activity act = fg;
            if (act == null || act.isFinishing()) return;
            try {
                final ViewGroup root = act.findViewById(android.R.id.content);
                if (root == null) return;
                final View banner = LayoutInflater.from(act).inflate(R.layout.view_inapp_notif_banner, root, false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.TOP;
                // Converts dp to pixels: at density 2.0 the margins are 32 px at the sides and 80
                // px at the top, and the cast drops fractions.
                int dp16 = (int) (16 * act.getResources().getDisplayMetrics().density);
                int dp40 = (int) (40 * act.getResources().getDisplayMetrics().density);
                lp.setMargins(dp16, dp40, dp16, 0);

                TextView tvTitle = banner.findViewById(R.id.tvNotifTitle);
                TextView tvMsg = banner.findViewById(R.id.tvNotifMsg);
                final ImageView ivAv = banner.findViewById(R.id.ivNotifAvatar);
                ImageView ivIcon = banner.findViewById(R.id.ivNotifIcon);

                if (tvTitle != null) tvTitle.setText(n.title != null ? n.title : "Notification");
                if (tvMsg != null) tvMsg.setText(n.message != null ? n.message : "");

                // Set icon based on type
                if (ivIcon != null) {
                    int iconRes = R.drawable.ic_notif_bell;
                    // Only the default bell keeps the gold tint; each known type gets its own icon
                    // with the color filter cleared.
                    Integer tint = 0xFFFFD166; // default gold
                    if ("FRIEND_REQUEST".equals(n.type)) { iconRes = R.drawable.ic_notif_friend_request; tint = null; }
                    else if ("FRIEND_ACCEPTED".equals(n.type)) { iconRes = R.drawable.ic_notif_friend_accepted; tint = null; }
                    else if ("FRIEND_ONLINE".equals(n.type)) { iconRes = R.drawable.ic_notif_friend_online; tint = null; }
                    else if ("GAME_REQUEST".equals(n.type)) { iconRes = R.drawable.ic_notif_game_invite; tint = null; }
                    else if ("GAME_STARTED".equals(n.type)) { iconRes = R.drawable.ic_notif_game_started; tint = null; }
                    ivIcon.setImageResource(iconRes);
                    if (tint != null) ivIcon.setColorFilter(tint);
                    else ivIcon.clearColorFilter();
                }

                // Load the sender's avatar
                if (ivAv != null) {
                    AvatarUtils.loadAvatar(ivAv, n.fromPhoto, n.fromName, n.fromUid, false);
                }

                root.addView(banner, lp);
                banner.setAlpha(0f);
                // The banner starts 72 px above its place, transparent and at 92% size, then
                // overshoots into place over 360 ms.
                banner.setTranslationY(-72f);
                banner.setScaleX(0.92f); banner.setScaleY(0.92f);
                banner.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                        .setDuration(360).setInterpolator(new OvershootInterpolator(1.3f)).start();

                // PLAY SOUND on every in-app notification show
                try { SoundManager.get(act).play("match"); } catch (Exception ignored) {}

                final InAppNotification finalN = n;
                banner.setOnClickListener(v -> { handleTap(act, finalN); dismiss(banner, root); });
                // Without a tap the banner stays about 4.4 seconds before fading out.
                ui.postDelayed(() -> dismiss(banner, root), 4400L);
            } catch (Exception ignored) {}
        });
    }

    private void handleTap(Activity act, InAppNotification n) {
        if (act == null || n == null || n.type == null) return;
        // For GAME_STARTED the active game is read once; a failed or empty read opens nothing.
        if ("GAME_STARTED".equals(n.type) && n.contestId != null && !n.contestId.isEmpty()) {
            final String gameId = n.contestId;
            FirebaseHelper.activeGames().child(gameId).get().addOnCompleteListener(t -> {
                if (!t.isSuccessful() || t.getResult() == null) return;
                String matchType = t.getResult().child("matchType").getValue(String.class);
                Integer entry = t.getResult().child("entryFee").getValue(Integer.class);
                Integer prize = t.getResult().child("prize").getValue(Integer.class);
                Boolean fp = t.getResult().child("freePlay").getValue(Boolean.class);
                String contestId = t.getResult().child("contestId").getValue(String.class);
                // Absent fields fall back to "1v1", the game id as contest id, zero fee and prize,
                // and freePlay false.
                Intent i = new Intent(act, MatchFoundActivity.class);
                i.putExtra("game_id", gameId);
                i.putExtra("match_type", matchType != null ? matchType : "1v1");
                i.putExtra("contest_id", contestId != null ? contestId : gameId);
                i.putExtra("entry_fee", entry != null ? entry : 0);
                i.putExtra("prize", prize != null ? prize : 0);
                i.putExtra("free_play", fp != null && fp);
                act.startActivity(i);
            });
        } else if ("GAME_REQUEST".equals(n.type) && n.contestId != null && !n.contestId.isEmpty()) {
            // GAME_REQUEST opens the waiting screen as a non-host spectator without any database
            // read; other types, and empty contest ids, do nothing on tap.
            Intent i = new Intent(act, CustomContestWaitingActivity.class);
            i.putExtra("contest_id", n.contestId);
            i.putExtra("is_host", false);
            i.putExtra("spectator_only", true);
            act.startActivity(i);
        }
    }

    private void dismiss(View banner, ViewGroup root) {
        if (banner == null || root == null) return;
        // Fades the banner out while it rises 40 px and shrinks to 94% over 240 ms, then removes
        // it from the root and ignores any removal error.
        banner.animate().alpha(0f).translationY(-40f).scaleX(0.94f).scaleY(0.94f)
                .setDuration(240).setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> { try { root.removeView(banner); } catch (Exception ignored) {} }).start();
    }
}
