/*
 * Shows another user's public profile in an AlertDialog built from a layout. It fills in
 * placeholders first, loads the user with SocialHelper.loadUserProfile, then fills in the stats
 * and decides whether the add-friend button is usable. The button starts disabled and is enabled
 * only after reads show that the viewer is signed in, is not the shown user, and has neither a
 * friend entry nor a sent request for them. Tapping it sends a request through
 * SocialHelper.sendFriendRequest, shows the returned message as a toast and closes the dialog.
 */
package com.telrorix.king.utils.social;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrorix.king.R;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;

/**
 * Public-facing user profile dialog.
 *
 * Renders someone's profile:
 *   - avatar + name + referral code
 *   - level (1-indexed)
 *   - total matches / wins / win rate %
 *   - coins
 *   - "Add Friend" button (disabled when already sent or already friends)
 *
 * Stats are computed live from the user node when available; falls back to 0 / Lv 1.
 */
public final class UserProfileDialog {

    private UserProfileDialog() {}

    public static void show(@NonNull Context ctx, @NonNull String uid) {
        show(ctx, uid, null);
    }

    public static void show(@NonNull Context ctx, @NonNull String uid, @Nullable OnAddedCallback cb) {
        // Null arguments return without showing anything.
        if (ctx == null || uid == null) return;
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_user_profile, null);
        AlertDialog ad = new AlertDialog.Builder(ctx).setView(v).create();
        // A transparent window background lets only the inflated layout's own background show.
        if (ad.getWindow() != null) ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView  ivAvatar = (ImageView) v.findViewById(R.id.ivProfAvatar);
        TextView   tvName   = (TextView)  v.findViewById(R.id.tvProfName);
        TextView   tvCode   = (TextView)  v.findViewById(R.id.tvProfCode);
        TextView   tvLevel  = (TextView)  v.findViewById(R.id.tvProfLevel);
        TextView   tvMatches= (TextView)  v.findViewById(R.id.tvProfMatches);
        TextView   tvWins   = (TextView)  v.findViewById(R.id.tvProfWins);
        TextView   tvRate   = (TextView)  v.findViewById(R.id.tvProfRate);
        TextView   tvCoins  = (TextView)  v.findViewById(R.id.tvProfCoins);
        TextView   tvHint   = (TextView)  v.findViewById(R.id.tvProfHint);
        View       btnClose = v.findViewById(R.id.btnProfClose);
        View       btnAdd   = v.findViewById(R.id.btnProfAdd);
        TextView   tvAddLbl = (TextView)  v.findViewById(R.id.tvProfAddLabel);

        tvName.setText("Loading…");
        tvCode.setText("—");
        tvLevel.setText("Lv 1");
        tvMatches.setText("0");
        tvWins.setText("0");
        tvRate.setText("0%");
        if (tvCoins != null) tvCoins.setText("0");
        // Stays disabled until the friend checks below pass, so a tap cannot fire before the
        // request state is known.
        if (btnAdd != null) btnAdd.setEnabled(false);

        SocialHelper.loadUserProfile(uid, hit -> {
            // A failed load and a missing user both arrive here as null.
            if (hit == null) {
                tvName.setText("Profile not found");
                if (tvHint != null) tvHint.setText("This user no longer exists.");
                return;
            }
            tvName.setText(hit.name);
            tvCode.setText(hit.referralCode != null && !hit.referralCode.isEmpty() ? hit.referralCode : "—");
            // A stored level of 0 or below still shows as Lv 1.
            tvLevel.setText("Lv " + Math.max(1L, hit.level));
            tvMatches.setText(String.valueOf(hit.totalMatches));
            tvWins.setText(String.valueOf(hit.matchesWon));
            // The win rate rounds to a whole percent: 7 wins of 9 matches is 77.8, shown as 78%.
            // Zero matches shows 0% without dividing.
            double rate = hit.totalMatches > 0
                    ? (hit.matchesWon * 100.0 / hit.totalMatches) : 0.0;
            tvRate.setText(Math.round(rate) + "%");
            if (tvCoins != null) tvCoins.setText(String.valueOf(hit.coins));
            loadAvatar(hit.photoUrl, ivAvatar);

            String myUid = FirebaseHelper.uid();
            // Viewing your own profile disables the button and skips the friend reads. When nobody
            // is signed in, the button simply stays disabled.
            if (myUid != null && myUid.equals(uid)) {
                if (tvHint != null) tvHint.setText("That's you 😄");
                if (tvAddLbl != null) tvAddLbl.setText("This is you");
                if (btnAdd != null) { btnAdd.setEnabled(false); btnAdd.setAlpha(0.55f); }
                return;
            }
            // Determine request state to label the button.
            if (myUid != null) {
                // Checks run in order, friends first and then sent requests. An incoming request
                // from this user is not checked, so the button stays enabled and a tap leads
                // sendFriendRequest to auto-accept.
                SocialHelper.friendsOf(myUid).child(uid).get().addOnCompleteListener(t -> {
                    if (t.isSuccessful() && t.getResult() != null && t.getResult().exists()) {
                        if (tvHint != null) tvHint.setText("Already in your friends list");
                        if (tvAddLbl != null) tvAddLbl.setText("Already friend");
                        if (btnAdd != null) { btnAdd.setEnabled(false); btnAdd.setAlpha(0.55f); }
                    } else {
                        SocialHelper.sentRequestsOf(myUid).child(uid).get().addOnCompleteListener(s -> {
                            if (s.isSuccessful() && s.getResult() != null && s.getResult().exists()) {
                                if (tvHint != null) tvHint.setText("Friend request already sent");
                                if (tvAddLbl != null) tvAddLbl.setText("Request sent");
                                if (btnAdd != null) { btnAdd.setEnabled(false); btnAdd.setAlpha(0.55f); }
                            } else {
                                if (btnAdd != null) { btnAdd.setEnabled(true); btnAdd.setAlpha(1f); }
                            }
                        });
                    }
                });
            }
        });

        if (btnClose != null) btnClose.setOnClickListener(x -> { SoundManager.get(ctx).play("cancel"); ad.dismiss(); });
        if (btnAdd   != null) btnAdd.setOnClickListener(x -> {
            tap(x);
            SocialHelper.sendFriendRequest(uid, (ok, msg) -> {
                SoundHelper.infoToast(ctx, msg);
                // onAdded fires for any successful outcome, including an auto-accept. The dialog
                // closes whether or not the send succeeded.
                if (ok && cb != null) cb.onAdded();
                ad.dismiss();
            });
        });
        ad.show();
    }

    /**
     * Press feedback that shrinks the view to 94% in 80 ms, then restores it in 140 ms. It runs
     * alongside the request rather than delaying it.
     */
    private static void tap(View v) {
        v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
    }

    private static void loadAvatar(String url, ImageView dst) { AvatarUtils.loadAvatar(dst, url); }

    public interface OnAddedCallback { void onAdded(); }
}
