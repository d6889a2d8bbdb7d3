package com.telrorix.king.activitiys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.views.PlayerSlotView;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {

    private static final int[] DICE_FACES = {
            R.drawable.dice1, R.drawable.dice2, R.drawable.dice3,
            R.drawable.dice4, R.drawable.dice5, R.drawable.dice6
    };

    /* =========================
       UI REFERENCES
       ========================= */

    private ImageView ivDice;
    private View btnRoll;
    private LinearLayout llScoreLog;
    private final List<Player> players = new ArrayList<>();
    private LiveSyncEngine engine;

    private int localTurnScore = 0;
    private boolean awaitingBankDecision = false;

    /**
     * These slot arrays are indexed by the slot id from slotForPlayer, not by player index.
     */
    private final PlayerSlotView[] slotRings   = new PlayerSlotView[6];  // Draws animated timeout ring around avatar
    private final ImageView[]      slotAvatars = new ImageView[6];
    private final TextView[]       slotNames   = new TextView[6];
    private final TextView[]       slotScores  = new TextView[6];
    private final TextView[]       slotRolledBadge = new TextView[6];    // Shows the rolled score over the slot
    private final TextView[]       slotCountdown   = new TextView[6];    // Countdown seconds over the ring (10s..1s)
    private final ImageView[]      slotTurnArrow   = new ImageView[6];   // Turn marker for the active player
    private int activeTurnArrowSlotId = -1;

    private TextView tvRollFloat;

    private final LinearLayout[] rows = new LinearLayout[5];
    private final TextView[]     rowRanks = new TextView[5];

    private int myPlayerIdx = -1;
    private int currentTurn = -1;

    private boolean gameOver = false;
    private boolean reached50 = false;
    private boolean rolling = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /* =========================================================
       TURN TIMEOUT UI  —  per-slot timer ring, rolled badge,
                           rank reorder, turn-arrow animation
       ========================================================= */

    /**
     * Updates per-slot visuals: rings of players whose turn it is not are reset to full progress.
     * Also toggles the turn arrow of the active player.
     */
    private void applyTurnVisuals() {
        int total = players.size();
        // With no players there is nothing to mark, so all arrows are cleared.
        if (total == 0) { hideAllTurnArrows(); activeTurnArrowSlotId = -1; return; }
        int nextActiveTurnSlotId = -1;
        for (int p = 0; p < total; p++) {
            int slot = slotForPlayer(total, p);
            if (slot < 0) continue;
            // Eliminated or departed players never get the active ring, pill or arrow, even when
            // currentTurn points at them.
            boolean left       = engine != null && (engine.isEliminated(p) || engine.hasLeft(p));
            boolean activeTurn = p == currentTurn && !left;
            if (activeTurn) nextActiveTurnSlotId = slot;
            if (slotRings[slot] != null) {
                slotRings[slot].setActive(activeTurn);
                // This checks currentTurn, not activeTurn. A left or eliminated player who still
                // holds currentTurn keeps its ring progress, but its ring is not set active.
                if (p != currentTurn) {
                    slotRings[slot].setProgress(1f);
                    slotRings[slot].setLowTime(false);
                }
            }
            if (slotNames[slot] != null) slotNames[slot].setAlpha(1f);
            if (slotAvatars[slot] != null) slotAvatars[slot].setAlpha(1f);
            if (slotScores[slot] != null) {
                slotScores[slot].setBackgroundResource(activeTurn
                        ? R.drawable.bg_score_pill : R.drawable.bg_score_pill_dim);
                slotScores[slot].setTextColor(activeTurn
                        ? 0xFF1A1200 : 0xFFFFD166);
            }
        }
        for (int slot = 0; slot < slotTurnArrow.length; slot++) {
            updateTurnArrow(slot, slot == nextActiveTurnSlotId, activeTurnArrowSlotId);
        }
        // This is updated only after the loop because updateTurnArrow compares against the old
        // active slot, and the handoff origin is passed in.
        activeTurnArrowSlotId = nextActiveTurnSlotId;
    }

    /**
     * Shows or hides the turn arrow of a slot. On a handoff the arrow slides in from the
     * previous slot's arrow position with an overshoot, then starts a continuous bounce.
     */
    private void updateTurnArrow(int slotId, boolean show, int previousActiveSlotId) {
        if (slotId < 0 || slotId >= slotTurnArrow.length) return;
        ImageView arrow = slotTurnArrow[slotId]; if (arrow == null) return;
        if (!show) {
            arrow.animate().cancel(); arrow.clearAnimation();
            arrow.setAlpha(1f); arrow.setScaleX(1f); arrow.setScaleY(1f);
            arrow.setTranslationX(0f); arrow.setTranslationY(0f);
            arrow.setVisibility(View.INVISIBLE);
            return;
        }
        // When the arrow is already shown on this slot, only the bounce is kept alive. Without
        // this check the slide-in would replay on every refresh.
        if (activeTurnArrowSlotId == slotId && arrow.getVisibility() == View.VISIBLE) {
            startTurnArrowBounce(arrow); return;
        }
        float startTx = 0f;
        // With no previous slot, the arrow drops in from 18 dp above.
        float startTy = -dp(18);
        if (previousActiveSlotId >= 0
                && previousActiveSlotId < slotTurnArrow.length
                && previousActiveSlotId != slotId
                && slotTurnArrow[previousActiveSlotId] != null) {
            ImageView previousArrow = slotTurnArrow[previousActiveSlotId];
            int[] fromLoc = new int[2]; int[] toLoc = new int[2];
            previousArrow.getLocationOnScreen(fromLoc); arrow.getLocationOnScreen(toLoc);
            // The arrow starts at the previous arrow's screen position and animates its
            // translation to 0, so it appears to travel between slots.
            startTx = fromLoc[0] - toLoc[0];
            startTy = fromLoc[1] - toLoc[1];
            // Hide the previous slot's arrow immediately to avoid double-image.
            previousArrow.animate().cancel(); previousArrow.clearAnimation();
            previousArrow.setAlpha(1f); previousArrow.setScaleX(1f); previousArrow.setScaleY(1f);
            previousArrow.setTranslationX(0f); previousArrow.setTranslationY(0f);
            previousArrow.setVisibility(View.INVISIBLE);
        }
        arrow.animate().cancel(); arrow.clearAnimation();
        arrow.setVisibility(View.VISIBLE); arrow.setAlpha(0f);
        arrow.setScaleX(0.72f); arrow.setScaleY(0.72f);
        arrow.setTranslationX(startTx); arrow.setTranslationY(startTy);
        arrow.animate().alpha(1f).translationX(0f).translationY(0f)
                .scaleX(1f).scaleY(1f)
                .setDuration(
                        (previousActiveSlotId >= 0 && previousActiveSlotId != slotId) ? 360 : 220)
                .setInterpolator(new OvershootInterpolator(1.05f))
                .withEndAction(() -> startTurnArrowBounce(arrow))
                .start();
    }

    private void startTurnArrowBounce(ImageView arrow) {
        if (arrow == null) return;
        Animation cur = arrow.getAnimation();
        // A running bounce is left alone, so repeated calls do not restart its phase.
        if (cur != null && !cur.hasEnded()) return;
        arrow.clearAnimation();
        Animation anim =
                AnimationUtils.loadAnimation(this, R.anim.turn_arrow_bounce);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        arrow.startAnimation(anim);
    }

    /**
     * Starts the 60-second turn timer on the player's ring, with a number countdown.
     *  - The number is hidden until 10 s remain.
     *  - Number pops in (scale + bounce) and updates each second.
     */
    private void startTurnTimer(int playerIdx, long deadlineMs) {
        // Only one timer animator may drive the rings. The low-time sound flag is reset so each
        // new timer can play it once.
        cancelTurnTimer();
        lowTimePlayed = false;

        final int total = players.size();
        if (playerIdx < 0 || playerIdx >= total) return;
        int slot = slotForPlayer(total, playerIdx);
        final PlayerSlotView ring = (slot >= 0 && slot < slotRings.length) ? slotRings[slot] : null;

        // Prefer the server clock when the engine is available
        long now = (engine != null) ? engine.serverNowMs() : System.currentTimeMillis();
        long remaining = Math.max(0L, deadlineMs - now);
        // Progress is a fraction of a full 60 s turn. A deadline 45 000 ms away starts the ring at
        // 0.75, and an already-passed deadline starts it at 0.
        final float startProgress = Math.min(1f, Math.max(0f, (float) remaining / 60000f));

        turnTimerAnim = ValueAnimator.ofFloat(startProgress, 0f);
        // Even a deadline that has already passed gets a 50 ms run, so the end listener still
        // hides the countdown.
        turnTimerAnim.setDuration(Math.max(50L, remaining));

        final TextView countdownTv = (slot >= 0 && slot < slotCountdown.length)
                ? slotCountdown[slot] : null;

        // Hide all other slot countdowns.
        for (int s = 0; s < slotCountdown.length; s++) {
            if (s != slot && slotCountdown[s] != null) slotCountdown[s].setVisibility(View.INVISIBLE);
        }

        // Show and update the countdown number only when 10 s or less remain ("10s".."1s")
        turnTimerAnim.addUpdateListener(a -> {
            // Frames can still arrive after the game ends or the activity finishes, and those
            // frames are ignored.
            if (gameOver || isFinishing() || isDestroyed()) return;
            float p = (float) a.getAnimatedValue();
            if (ring != null) ring.setProgress(p);
            // The time left is read back from the progress value on the same 60 s scale, so p =
            // 0.15 gives 9000 ms.
            float msLeft = 60000f * p;

            if (countdownTv != null) {
                if (msLeft <= 350f) {
                    if (countdownTv.getVisibility() == View.VISIBLE)
                        countdownTv.setVisibility(View.INVISIBLE);
                } else if (msLeft <= 10000f) {
                    // Rounding up means 9001 ms shows "10s" and 9000 ms shows "9s". The number is
                    // hidden again below 350 ms, so "1s" does not sit on screen at zero.
                    int secs = (int) Math.ceil(msLeft / 1000.0);
                    if (secs < 1) secs = 1;
                    String desired = secs + "s";
                    // The text is compared first, so the pop or pulse runs once per second rather
                    // than on every animation frame.
                    if (!desired.contentEquals(countdownTv.getText())) {
                        countdownTv.setText(desired);
                        if (countdownTv.getVisibility() != View.VISIBLE) {
                            countdownTv.setVisibility(View.VISIBLE);
                            countdownTv.setAlpha(0f);
                            countdownTv.setScaleX(0.4f); countdownTv.setScaleY(0.4f);
                            countdownTv.animate().alpha(1f).scaleX(1f).scaleY(1f)
                                    .setInterpolator(new OvershootInterpolator())
                                    .setDuration(220).start();
                        } else {
                            countdownTv.animate().scaleX(1.18f).scaleY(1.18f).setDuration(120)
                                    .withEndAction(() -> countdownTv.animate()
                                            .scaleX(1f).scaleY(1f).setDuration(120).start())
                                    .start();
                        }
                    }
                } else {
                    if (countdownTv.getVisibility() == View.VISIBLE)
                        countdownTv.setVisibility(View.INVISIBLE);
                }
            }
            // In the final 2 s the ring switches to low-time styling. applyTurnVisuals resets it
            // for other players.
            if (msLeft <= 2000f) {
                if (ring != null) ring.setLowTime(true);
                // The low-time sound plays at most once per timer, and only on the local player's
                // own turn.
                if (!lowTimePlayed && playerIdx == myPlayerIdx) {
                    lowTimePlayed = true;
                    SoundManager.get(this).play("lowtime");
                }
            }
        });
        turnTimerAnim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // When the timer runs out naturally, the countdown is hidden.
                if (countdownTv != null) countdownTv.setVisibility(View.INVISIBLE);
            }
        });
        turnTimerAnim.start();
    }

    private void cancelTurnTimer() {
        if (turnTimerAnim != null) {
            // Listeners are removed before cancel() because cancel() fires onAnimationEnd. The
            // countdowns are then hidden explicitly just below.
            turnTimerAnim.removeAllListeners();
            turnTimerAnim.removeAllUpdateListeners();
            turnTimerAnim.cancel();
            turnTimerAnim = null;
        }
        for (TextView tv : slotCountdown) { if (tv != null) tv.setVisibility(View.INVISIBLE); }
    }

    private void hideAllTurnArrows() {
        activeTurnArrowSlotId = -1;
        for (ImageView a : slotTurnArrow) {
            if (a != null) {
                a.animate().cancel();
                a.clearAnimation();
                a.setAlpha(1f);
                a.setScaleX(1f);
                a.setScaleY(1f);
                a.setTranslationX(0f);
                a.setTranslationY(0f);
                a.setVisibility(View.INVISIBLE);
            }
        }
    }

    private ValueAnimator turnTimerAnim;
    private boolean lowTimePlayed = false;

    /* HOLD & ROLL UI state */
    private View btnBank;
    private TextView tvTurnScoreChip;
    private TextView tvLiveEventBanner;

    private boolean networkPaused = false;

    private void onUserBank() {
        if (gameOver || rolling) return;
        if (engine == null) return;
        // Banking needs the network. While paused or offline the user only gets the toast.
        if (networkPaused || NetworkStateManager.isOffline()) {
            NetworkStateManager.requireOnlineOrToast(this);
            return;
        }
        if (myPlayerIdx < 0 || myPlayerIdx >= players.size()) return;
        if (currentTurn != myPlayerIdx) return;
        if (engine.isEliminated(myPlayerIdx) || engine.hasLeft(myPlayerIdx)) return;
        if (!isHoldRollMode()) return;
        // A turn with nothing accumulated cannot be banked.
        if (localTurnScore <= 0) return;

        SoundManager.get(this).play("click");
        cancelTurnTimer();
        // The amount is captured before localTurnScore is reset below.
        int banked = localTurnScore;
        showHoldRollFlash("✅  BANKED +" + banked, 0xFF4AD37C);
        // Reset locally so the turn chip hides immediately.
        localTurnScore = 0; awaitingBankDecision = false;
        updateTurnScoreChip();
        refreshHoldRollVisibility();
        engine.requestHoldRollBank();
        // The local score is read before the server applies the bank. For example, 44 + 8 = 52
        // crosses 50 and cheers once, and reached50 keeps it from repeating.
        try {
            // Optimistic 50-point cheer for the local player.
            int curScore = players.get(myPlayerIdx).score;
            if (!reached50 && curScore < 50 && curScore + banked >= 50) {
                reached50 = true;
                SoundManager.get(this).play("player50");
            }
        } catch (Throwable ignored) {}
    }

    /** Updates the chip showing the current unbanked turn score. */
    private void updateTurnScoreChip() {
        if (tvTurnScoreChip == null) return;
        if (!isHoldRollMode()) { tvTurnScoreChip.setVisibility(View.GONE); return; }
        // The chip is shown only on the local player's turn, and only when points are at stake.
        boolean myTurn = (currentTurn == myPlayerIdx) && myPlayerIdx >= 0;
        if (!myTurn || localTurnScore <= 0) {
            tvTurnScoreChip.setVisibility(View.GONE);
            return;
        }
        tvTurnScoreChip.setText("🎲 Turn: +" + localTurnScore + "  •  Bank or risk?");
        tvTurnScoreChip.setVisibility(View.VISIBLE);
    }

    /** Refreshes roll/bank enabled state + visibility for HOLD & ROLL. */
    private void refreshHoldRollVisibility() {
        if (btnBank == null || btnRoll == null) return;
        boolean hr = isHoldRollMode();
        boolean myTurn = (currentTurn == myPlayerIdx) && myPlayerIdx >= 0
                && !gameOver && engine != null
                && !engine.isEliminated(myPlayerIdx)
                && !engine.hasLeft(myPlayerIdx);
        // Outside HOLD & ROLL mode only the bank button is hidden, and the roll button's text and
        // enabled state are left as they are.
        if (!hr) {
            btnBank.setVisibility(View.GONE);
            return;
        }
        if (myTurn) {
            // Bank is offered only mid-turn, after at least one scoring roll, while awaiting the
            // bank-or-roll decision.
            if (awaitingBankDecision && localTurnScore > 0) {
                // Still rolling, but offer the bank affordance prominently.
                btnBank.setVisibility(View.VISIBLE);
                btnBank.setEnabled(true);
                btnRoll.setEnabled(true);
                if (btnRoll instanceof TextView) ((TextView) btnRoll).setText("🎲  ROLL");
            } else {
                btnBank.setVisibility(View.GONE);
                if (btnRoll instanceof TextView) ((TextView) btnRoll).setText("🎲  ROLL DICE");
            }
        } else {
            btnBank.setVisibility(View.GONE);
            if (btnRoll instanceof TextView) ((TextView) btnRoll).setText("🎲  ROLL DICE");
        }
        updateTurnScoreChip();
    }

    /** Flashes a short event message in the live event banner. */
    private void showHoldRollFlash(String msg, int color) {
        if (tvLiveEventBanner == null) return;
        // Any pending hide is dropped, so a new flash gets its full 1400 ms instead of being cut
        // short by an earlier post.
        handler.removeCallbacks(hideLiveBannerRunnable);
        tvLiveEventBanner.setText(msg);
        tvLiveEventBanner.setTextColor(color);
        tvLiveEventBanner.setBackgroundResource(R.drawable.bg_modern_chip_blue);
        tvLiveEventBanner.setAlpha(0f);
        tvLiveEventBanner.setTranslationY(-dp(8));
        tvLiveEventBanner.setVisibility(View.VISIBLE);
        tvLiveEventBanner.animate().alpha(1f).translationY(0f).setDuration(180).start();
        handler.postDelayed(hideLiveBannerRunnable, 1400L);
    }

    private void animateDiceRollingSmooth(final int finalRoll, final Runnable onEnd) {
        if (ivDice == null) return;
        ivDice.clearAnimation();
        // The final face is set before the spin, so the spinning image already shows the result.
        // It is set again at the end.
        showDiceFace(finalRoll);

        RotateAnimation rot = new RotateAnimation(
                0, 1080f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rot.setDuration(800);
        rot.setFillAfter(false);
        rot.setInterpolator(new DecelerateInterpolator(1.6f));
        rot.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationRepeat(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                // The end callback can arrive after the activity is finishing, so onEnd is not run
                // then.
                if (isFinishing() || isDestroyed()) return;
                showDiceFace(finalRoll);
                if (onEnd != null) onEnd.run();
            }
        });
        ivDice.startAnimation(rot);
    }

    private void showDiceFace(int rolled) {
        // The roll is clamped to 1..6 and mapped to index 0..5. A roll of 0 shows face 1, and 9
        // shows face 6.
        int idx = Math.max(1, Math.min(6, rolled)) - 1;
        ivDice.setImageResource(DICE_FACES[idx]);
    }

    /* =========================================================
       ROLLED BADGE  —  Pop over the slot, then fade out
       ========================================================= */
    private void showRolledBadge(int slotId, int rolled) {
        if (slotId < 0 || slotId >= slotRolledBadge.length) return;
        TextView badge = slotRolledBadge[slotId]; if (badge == null) return;
        badge.setText(String.valueOf(rolled));
        badge.setBackgroundResource(R.drawable.bg_score_pill);
        badge.setVisibility(View.VISIBLE);
        badge.setScaleX(0.2f); badge.setScaleY(0.2f); badge.setAlpha(1f);
        // The sequence is a pop to 1.2x in 220 ms, a settle in 140 ms, a hold of 900 ms, then a
        // fade over 280 ms.
        badge.animate().scaleX(1.2f).scaleY(1.2f).setDuration(220)
                .setInterpolator(new OvershootInterpolator())
                .withEndAction(() -> badge.animate().scaleX(1f).scaleY(1f).setDuration(140)
                        .withEndAction(() -> handler.postDelayed(() -> {
                            // The delayed fade is posted on the handler and may run after the
                            // activity is finishing.
                            if (isFinishing() || isDestroyed()) return;
                            badge.animate().alpha(0f).setDuration(280)
                                    .withEndAction(() -> badge.setVisibility(View.INVISIBLE))
                                    .start();
                        }, 900))
                        .start())
                .start();
    }

    /* =========================================================
       FLOATING ROLL NUMBER
       ========================================================= */
    private void floatRolledNumber(int rolled) {
        if (tvRollFloat == null) return;
        tvRollFloat.setText(String.valueOf(rolled));
        tvRollFloat.setVisibility(View.VISIBLE);
        tvRollFloat.setAlpha(0f);
        tvRollFloat.setScaleX(0.4f); tvRollFloat.setScaleY(0.4f);
        tvRollFloat.setTranslationY(0f);
        tvRollFloat.animate().alpha(1f).scaleX(1.1f).scaleY(1.1f).setDuration(280)
                .withEndAction(() -> tvRollFloat.animate().alpha(0f)
                        .scaleX(0.6f).scaleY(0.6f).translationY(-60f)
                        .setDuration(520)
                        .withEndAction(() -> tvRollFloat.setVisibility(View.INVISIBLE))
                        .start()).start();
    }

    /* =========================================================
       RANK REORDER  —  smooth row reordering via transitions
       ========================================================= */
    private void reorderRowsByRank() {
        if (llScoreLog == null) return;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) order.add(i);
        // Rows sort by score descending, with ties kept in player order. Scores [10, 30, 30] give
        // the order 1, 2, 0.
        order.sort((a, b) -> {
            int diff = players.get(b).score - players.get(a).score;
            if (diff != 0) return diff;
            return Integer.compare(a, b);
        });

        AutoTransition t = new AutoTransition();
        t.setDuration(380);
        // The transition must begin before the views are removed and re-added, or the reorder
        // jumps without animating.
        TransitionManager.beginDelayedTransition(llScoreLog, t);

        for (int i = 0; i < players.size(); i++) {
            // Only rows currently attached to llScoreLog are removed. The rows array is indexed by
            // player index.
            if (rows[i] != null && rows[i].getParent() == llScoreLog) llScoreLog.removeView(rows[i]);
        }
        int rankNum = 1;
        for (int playerIdx : order) {
            // A missing row is skipped before rankNum advances, so the ranks shown stay
            // consecutive.
            if (rows[playerIdx] == null) continue;
            llScoreLog.addView(rows[playerIdx]);
            if (rowRanks[playerIdx] != null) rowRanks[playerIdx].setText(String.valueOf(rankNum));
            rankNum++;
        }
    }
}
