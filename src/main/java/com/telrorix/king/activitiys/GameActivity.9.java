package com.telrorix.king.activitiys;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameVoiceChatManager;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.NetworkStateManager;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends AppCompatActivity
        implements LiveSyncEngine.Listener {

    // ───── intent ─────
    private String    gameId;

    // ───── engine + state ─────
    private LiveSyncEngine engine;
    private final List<Player>  players   = new ArrayList<>();
    private int myPlayerIdx         = -1;
    private boolean spectatorMode = false;
    private ValueEventListener spectatorGameListener;
    private boolean gameOver   = false;

    private GameVoiceChatManager voiceChatManager;
    private boolean localMicEnabled = false;

    // ───── slot indicators ─────
    private final View[] slotViews = new View[6];
    private final ImageView[] slotAvatars = new ImageView[6];

    private ImageView ivDice;
    private View cardRankingSheet;
    private View cardChatSheet,cardGiftSheet;
    private NetworkStateManager.NetworkStateListener networkListener;
    private LinearLayout llChatMessages;
    private ScrollView svChatMessages;
    private View vSocialScrim;
    private FrameLayout flGiftFxLayer;
    private TextView tvLiveEventBanner;

    private Dialog quickSettingsDialog;

    private int unreadChatCount = 0;
    private int currentSocialSheet = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * sheetType 0 closes whatever is open, 1 opens chat, 2 opens gifts; opening one first closes
     * the ranking sheet.
     */
    private void showSocialSheet(int sheetType) {
        // Spectators never get the chat or gift sheets.
        if (spectatorMode) return;
        currentSocialSheet = sheetType;
        if (sheetType != 0 && cardRankingSheet != null
                && cardRankingSheet.getVisibility() == View.VISIBLE) {
            showRankingSheet(false);
        }
        if (sheetType == 0) {
            if (cardChatSheet != null && cardChatSheet.getVisibility() == View.VISIBLE) {
                cardChatSheet.animate().alpha(0f).translationY(dp(40)).setDuration(180)
                        .withEndAction(() -> cardChatSheet.setVisibility(View.GONE)).start();
            }
            if (cardGiftSheet != null && cardGiftSheet.getVisibility() == View.VISIBLE) {
                cardGiftSheet.animate().alpha(0f).translationY(dp(40)).setDuration(180)
                        .withEndAction(() -> cardGiftSheet.setVisibility(View.GONE)).start();
            }
            if (vSocialScrim != null && vSocialScrim.getVisibility() == View.VISIBLE) {
                vSocialScrim.animate().alpha(0f).setDuration(160)
                        .withEndAction(() -> vSocialScrim.setVisibility(View.GONE)).start();
            }
            return;
        }

        View target = sheetType == 1 ? cardChatSheet : cardGiftSheet;
        View other = sheetType == 1 ? cardGiftSheet : cardChatSheet;
        // The other sheet is hidden at once, without animation, so two sheets are never visible
        // together.
        if (other != null) other.setVisibility(View.GONE);
        if (vSocialScrim != null) {
            // The scrim sits below the sheet's 60dp elevation so taps reach the sheet.
            vSocialScrim.setElevation(dp(38));
            vSocialScrim.setVisibility(View.VISIBLE);
            vSocialScrim.setAlpha(0f);
            vSocialScrim.animate().alpha(1f).setDuration(180).start();
        }
        if (target != null) {
            // Lift the sheet above the scrim so it stays clickable when the scrim is shown.
            target.setElevation(dp(60));
            target.setVisibility(View.VISIBLE);
            target.setAlpha(0f);
            target.setTranslationY(dp(40));
            target.bringToFront();
            if (target.getParent() instanceof View) {
                ((View) target.getParent()).invalidate();
            }
            target.animate().alpha(1f).translationY(0f).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }

        if (sheetType == 1) {
            // Opening chat counts everything as read.
            unreadChatCount = 0;
            updateChatActionLabel();
            scrollChatToBottom();
        } else if (sheetType == 2) {
            refreshGiftTargets();
        }
    }

    private void animateGiftTransfer(GiftEvent event) {
        if (flGiftFxLayer == null) return;
        // Posted so the layer and slot views have been laid out; locatePlayerCenter falls back to
        // the layer centre while any width or height is still zero.
        flGiftFxLayer.post(() -> {
            if (isFinishing() || isDestroyed()) return;

            // A negative index means the event carries no seat, so the sender is looked up by uid;
            // both lookups may still give -1.
            int fromIdx = event.senderIdx >= 0 ? event.senderIdx : findPlayerIdxByUid(event.senderUid);
            int toIdx   = event.receiverIdx >= 0 ? event.receiverIdx : findPlayerIdxByUid(event.receiverUid);
            // Start and end are measured once and shared by all three passes, so a relayout
            // mid-animation does not move them.
            float[] start = locatePlayerCenter(fromIdx);
            float[] end   = locatePlayerCenter(toIdx);

            for (int i = 0; i < 3; i++) {
                final int round = i;
                final GiftEvent passEvent = event;
                // Passes start 0, 190 and 380 ms apart; they are cleared with every other pending
                // callback in onDestroy.
                handler.postDelayed(() -> runGiftTransferPass(passEvent, start, end, fromIdx, toIdx, round), i * 190L);
            }
        });
    }

    private void runGiftTransferPass(GiftEvent event, float[] start, float[] end,
                                     int fromIdx, int toIdx, int round) {
        if (flGiftFxLayer == null || isFinishing() || isDestroyed()) return;

        TextView gift = new TextView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(56), dp(56));
        gift.setLayoutParams(lp);
        gift.setGravity(Gravity.CENTER);
        gift.setText(TextUtils.isEmpty(event.giftEmoji) ? "🎁" : event.giftEmoji);
        gift.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        gift.setBackgroundResource(R.drawable.bg_gift_glow);
        gift.setElevation(dp(8));
        // Spreads the three passes sideways: round 0 sits 12dp left, round 1 centred, round 2 12dp
        // right, and the two outer ones are raised 12dp so the trio fans out.
        float offset = dp(12) * (round - 1);
        // The 28dp subtracted is half the 56dp box, so the emoji's centre lands on the slot
        // centre.
        gift.setX(start[0] - dp(28) + offset);
        gift.setY(start[1] - dp(28) - Math.abs(offset));
        gift.setAlpha(0f);
        gift.setScaleX(0.45f);
        gift.setScaleY(0.45f);
        flGiftFxLayer.addView(gift);

        pulsePlayerSlot(fromIdx);
        gift.animate().alpha(1f).scaleX(1.12f).scaleY(1.12f).setDuration(160).withEndAction(() -> {
            spawnSparkleTrail(start, end);
            gift.animate()
                    .x(end[0] - dp(28) + offset)
                    .y(end[1] - dp(28) - Math.abs(offset))
                    .rotationBy(540f)
                    .scaleX(0.92f)
                    .scaleY(0.92f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(620)
                    .withEndAction(() -> {
                        pulsePlayerSlot(toIdx);
                        // Only the last of the three passes shows the coin burst, so the value
                        // appears once per gift.
                        if (round == 2) showGiftCoinBurst(end[0], end[1], event.coinValue);
                        gift.animate().scaleX(1.35f).scaleY(1.35f).alpha(0f)
                                .setDuration(220)
                                .withEndAction(() -> flGiftFxLayer.removeView(gift))
                                .start();
                    })
                    .start();
        }).start();
    }

    private void spawnSparkleTrail(float[] start, float[] end) {
        if (flGiftFxLayer == null) return;
        int particles = 6;
        for (int i = 0; i < particles; i++) {
            final int idx = i;
            // Sparks appear 60 ms apart, the last at 300 ms, giving a trail that follows the gift.
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed() || flGiftFxLayer == null) return;
                // With 6 particles t runs 1/7 to 6/7, so sparks sit between the two slots and
                // never on either endpoint.
                float t = (idx + 1f) / (float)(particles + 1);
                float x = start[0] + (end[0] - start[0]) * t;
                float y = start[1] + (end[1] - start[1]) * t;
                TextView spark = new TextView(this);
                spark.setText("✨");
                spark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                spark.setX(x - dp(8));
                spark.setY(y - dp(8));
                spark.setElevation(dp(8));
                flGiftFxLayer.addView(spark);
                spark.setAlpha(1f);
                spark.animate().alpha(0f).scaleX(1.6f).scaleY(1.6f).translationYBy(-dp(20)).setDuration(520)
                        .withEndAction(() -> flGiftFxLayer.removeView(spark))
                        .start();
            }, idx * 60L);
        }
    }

    private void pulsePlayerSlot(int playerIdx) {
        // Slot mapping depends on the player count; anything outside the six slots is ignored.
        int slot = slotForPlayer(players.size(), playerIdx);
        if (slot < 0 || slot >= 6) return;
        View box = slotViews[slot];
        if (box == null) return;
        box.clearAnimation();
        box.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_pulse));
    }

    private void showGiftCoinBurst(float x, float y, int coins) {
        if (flGiftFxLayer == null) return;
        TextView plus = new TextView(this);
        plus.setText("+" + coins);
        plus.setTextColor(0xFFFFD166);
        plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        plus.setTypeface(plus.getTypeface(), android.graphics.Typeface.BOLD);
        plus.setX(x - dp(18));
        plus.setY(y - dp(10));
        plus.setElevation(dp(8));
        flGiftFxLayer.addView(plus);
        plus.animate().translationYBy(-dp(50)).alpha(0f).setDuration(700).withEndAction(() -> flGiftFxLayer.removeView(plus)).start();
    }

    private float[] locatePlayerCenter(int playerIdx) {
        if (flGiftFxLayer == null) return new float[]{0f, 0f};
        int[] layerLoc = new int[2];
        flGiftFxLayer.getLocationOnScreen(layerLoc);
        // Unknown or stale indexes aim at the layer centre instead of failing.
        if (playerIdx < 0 || playerIdx >= players.size()) {
            return new float[]{flGiftFxLayer.getWidth() / 2f, flGiftFxLayer.getHeight() / 2f};
        }
        int slot = slotForPlayer(players.size(), playerIdx);
        if (slot < 0 || slot >= 6) return new float[]{flGiftFxLayer.getWidth() / 2f, flGiftFxLayer.getHeight() / 2f};
        // The avatar is preferred for a tighter centre; the whole slot box is used when no avatar
        // exists.
        View target = slotAvatars[slot] != null ? slotAvatars[slot] : slotViews[slot];
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0) {
            return new float[]{flGiftFxLayer.getWidth() / 2f, flGiftFxLayer.getHeight() / 2f};
        }
        int[] loc = new int[2];
        target.getLocationOnScreen(loc);
        // Screen coordinates are made relative to the effects layer, because views added to it are
        // positioned in its own space.
        return new float[]{loc[0] - layerLoc[0] + target.getWidth() / 2f, loc[1] - layerLoc[1] + target.getHeight() / 2f};
    }

    /**
     * Returns -1 for an empty uid or when no player matches.
     */
    private int findPlayerIdxByUid(String uid) {
        if (TextUtils.isEmpty(uid)) return -1;
        for (int i = 0; i < players.size(); i++) {
            if (uid.equals(players.get(i).uid)) return i;
        }
        return -1;
    }

    private void showLiveEventBanner(String text, boolean gold) {
        if (tvLiveEventBanner == null || TextUtils.isEmpty(text)) return;
        // Cancels the pending hide so a newer banner gets its full 2400 ms instead of vanishing on
        // the earlier timer.
        handler.removeCallbacks(hideLiveBannerRunnable);
        tvLiveEventBanner.setText(text);
        tvLiveEventBanner.setBackgroundResource(gold ? R.drawable.bg_modern_chip_gold : R.drawable.bg_modern_chip_blue);
        tvLiveEventBanner.setTextColor(gold ? 0xFF1A1200 : 0xFFD7E8FF);
        tvLiveEventBanner.setVisibility(View.VISIBLE);
        tvLiveEventBanner.setAlpha(0f);
        tvLiveEventBanner.setTranslationY(-dp(12));
        tvLiveEventBanner.animate().alpha(1f).translationY(0f).setDuration(220)
                .setInterpolator(new DecelerateInterpolator()).start();
        handler.postDelayed(hideLiveBannerRunnable, 2400);
    }

    private void showChatEmptyState() {
        // Only added when the list is empty, so it never sits under real messages.
        if (llChatMessages == null || llChatMessages.getChildCount() > 0) return;
        TextView empty = new TextView(this);
        // The tag is what clearChatEmptyState searches for; both must keep the same string.
        empty.setTag("chat-empty");
        empty.setText("No messages yet — start the live chat");
        empty.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setPadding(0, dp(20), 0, dp(20));
        llChatMessages.addView(empty);
    }

    private void clearChatEmptyState() {
        if (llChatMessages == null) return;
        View empty = llChatMessages.findViewWithTag("chat-empty");
        if (empty != null) llChatMessages.removeView(empty);
    }

    private void scrollChatToBottom() {
        if (svChatMessages == null) return;
        // Posted so the scroll runs after newly added messages have been measured.
        svChatMessages.post(() -> svChatMessages.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void hideKeyboard(View target) {
        if (target == null) return;
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    private String currentPlayerName() {
        // An index of -1 or one past the current list means the user is not seated, giving "You".
        if (myPlayerIdx >= 0 && myPlayerIdx < players.size()) return safeName(players.get(myPlayerIdx).name);
        return "You";
    }

    private String currentPlayerPhoto() {
        // Returns an empty string, not null, when the user is not seated.
        if (myPlayerIdx >= 0 && myPlayerIdx < players.size()) return players.get(myPlayerIdx).photoUrl;
        return "";
    }

    private String safeName(String name) {
        // Empty or null names show as "Player".
        return TextUtils.isEmpty(name) ? "Player" : name;
    }

    /**
     * Rounded to whole pixels; at density 2.75, dp(40) gives 110.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override
    public void onBackPressed() {
        // Order matters: spectators leave directly, then any open sheet is closed, and only then
        // does a running game ask before exiting.
        if (spectatorMode) {
            finish();
        } else if (currentSocialSheet != 0) {
            showSocialSheet(0);
        } else if (cardRankingSheet != null && cardRankingSheet.getVisibility() == View.VISIBLE) {
            showRankingSheet(false);
        } else if (!gameOver) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Presence is only tracked for a seated player while the game runs.
        if (!spectatorMode && !gameOver && engine != null) engine.markAbsent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!spectatorMode && !gameOver && engine != null) {
            engine.markPresent();
            // Listener callbacks are dropped while stopped, so the current state is pushed again
            // on return.
            engine.replayCurrentState();
        }
        renderSoundToggle();
        renderVoiceToggle();
        loadCoinsHeader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (spectatorMode) {
            return; // spectator uses its own listener
        }
        // Re-register as the engine listener, or attach if there is no engine yet
        if (engine != null) {
            // Pairs with onStop, which detaches the listener so no updates reach a stopped screen.
            engine.setListener(this);
        } else {
            attachToEngine();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!spectatorMode && engine != null) {
            engine.setListener(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled here.
        if (requestCode != 4106) return;
        // Activity destroyed ho chuki ho to kuch bhi karna safe nahi
        if (isFinishing() || isDestroyed()) return;
        // An empty result array, as after a cancelled dialog, counts as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // mic on + voice chat ready; wrapped so failures cannot crash the activity
            try {
                maybeStartVoiceChat();
                if (voiceChatManager != null) {
                    try { voiceChatManager.onMicPermissionGranted(); } catch (Throwable ignored) {}
                }
                // The flag stops the mic being switched on a second time if it is already enabled.
                if (voiceChatManager != null && !localMicEnabled) {
                    localMicEnabled = true;
                    voiceChatManager.setMicEnabled(true);
                }
            } catch (Throwable ignored) {}
            // refresh the voice toggle and the local mic slot
            try { renderVoiceToggle(); } catch (Throwable ignored) {}
            try { renderLocalMicSlot(); } catch (Throwable ignored) {}
            try {
                Toast.makeText(GameActivity.this,
                        "🎙 Mic on — ab voice chat active hai",
                        Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        } else {
            try {
                Toast.makeText(GameActivity.this,
                        "Voice chat ke liye mic permission chahiye",
                        Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        try {
            NetworkStateManager mgr = NetworkStateManager.get();
            if (mgr != null && networkListener != null) mgr.removeListener(networkListener);
        } catch (Throwable ig) {}
        networkListener = null;
        releaseVoiceChat();
        cleanupGameSocial();
        // The spectator listener is only registered with a game id, so both must be present to
        // remove it.
        if (spectatorGameListener != null && gameId != null) {
            FirebaseHelper.activeGames().child(gameId).removeEventListener(spectatorGameListener);
        }
        cancelTurnTimer();
        // Drops every pending gift pass, sparkle and banner hide, since each would touch views of
        // this activity.
        handler.removeCallbacksAndMessages(null);
        if (!spectatorMode && engine != null) {
            engine.setListener(null);
        }
        engine = null;
        if (ivDice != null) ivDice.clearAnimation();
        if(quickSettingsDialog!=null &&quickSettingsDialog.isShowing())quickSettingsDialog.dismiss();
        super.onDestroy();
    }

    private enum SlotStatus { NONE, AWAY, OFFLINE, LEFT }

    private static class GiftPreset {
        final String label;
        final String emoji;
        final int coins;
        GiftPreset(String label, String emoji, int coins) {
            this.label = label;
            this.emoji = emoji;
            this.coins = coins;
        }
    }

    /**
     * An index of -1 means unknown; the uid is then used to find the seat.
     */
    public static class GiftEvent {
        public String id;
        public String senderUid;
        public String senderName;
        public String senderPhoto;
        public int senderIdx = -1;
        public String receiverUid;
        public String receiverName;
        public String receiverPhoto;
        public int receiverIdx = -1;
        public String giftEmoji;
        public String giftLabel;
        public int coinValue;
        public long createdAt;
    }

    public static class GameChatMessage {
        public String id;
        public String senderUid;
        public String senderName;
        public String senderPhoto;
        public String type;
        public String text;
        public String giftLabel;
        public String targetUid;
        public String targetName;
        public int coinValue;
        public long createdAt;
        public int senderIdx = -1;
        public int receiverIdx = -1;
    }
}
