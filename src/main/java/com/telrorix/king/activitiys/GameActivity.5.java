package com.telrorix.king.activitiys;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.social.GameRoomEvent;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveGameManager;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {

    // ── Static layer ──────────────────────────────────────────────────────
    private LiveSyncEngine engine;
    private int targetScore = 100;
    private String playMode = "classic";
    private int entryFee;
    private String matchType;
    private int prize;
    private boolean spectatorMode;
    // ── UI binding ───────────────────────────────────────────────────────
    private android.view.View   btnRoll;
    private android.view.View   btnBank;
    private TextView tvYourTurn;

    /** Live "points this hold turn" — updated via onTurnScoreChanged. */
    private int localTurnScore = 0;
    /** True after a safe hold-roll roll while the bank-or-roll decision
     *  is still pending. */
    private boolean awaitingBankDecision = false;

    // ── Slot avatar containers ───────────────────────────────────────────
    private final View[]      slotViews    = new View[6];
    private final ImageView[] slotAvatars  = new ImageView[6];
    private final TextView[]  slotNames    = new TextView[6];
    private final TextView[]  slotScores   = new TextView[6];
    private final LinearLayout[] slotChances = new LinearLayout[6];

    // ── Per-slot status overlay (头像框 frame) ────────────────────────────
    private final FrameLayout[] slotStatusFrame = new FrameLayout[6];
    private final ImageView[]   slotStatusIcon  = new ImageView[6];

    // ── Leaderboard rows ─────────────────────────────────────────────────
    private final LinearLayout[] rows        = new LinearLayout[5];
    private final ImageView[]    rowAvatars  = new ImageView[5];
    private final TextView[]     rowRolled   = new TextView[5];
    private final TextView[]     rowTotals   = new TextView[5];
    private final TextView[]     rowRanks    = new TextView[5];

    // ── Live state ───────────────────────────────────────────────────────
    private final List<Player> players = new ArrayList<>();

    private int myPlayerIdx = -1;
    private int currentTurn = -1;
    private boolean gameOver   = false;
    private boolean rolling    = false;

    /** Set while the network is unavailable; blocks rolling. */
    private boolean networkPaused = false;

    /** Player indices already bound to a slot. */
    private final Set<Integer> boundPlayers = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random  random  = new Random();

    /** Logical state for one non-self slot. */
    private enum SlotStatus { NONE, AWAY, OFFLINE, LEFT }

    // ─────────────────────────── Helpers / widgets ─────────────────────────

    @Override
    public void onTurnScoreChanged(int playerIdx, int points) {
        if (gameOver) return;
        if (playerIdx == myPlayerIdx) {
            localTurnScore = points;
        }
        updateTurnScoreChip();
    }

    private void refreshTurnLabel() {
        if (tvYourTurn == null) return;

        if (spectatorMode) {
            // Spectator gets a passive read-out only.
            if (currentTurn >= 0 && currentTurn < players.size()) {
                tvYourTurn.setText(
                        "👀 Spectating • " +
                        truncateName(players.get(currentTurn).name) + "'s Turn");
            } else {
                tvYourTurn.setText("👀 Spectating live");
            }
            return;
        }

        if (currentTurn < 0 || currentTurn >= players.size()) {
            tvYourTurn.setText("Connecting…");
            if (btnRoll != null) btnRoll.setEnabled(false);
            return;
        }

        boolean isMe = myPlayerIdx >= 0 && myPlayerIdx < players.size()
                && currentTurn == myPlayerIdx;
        if (isMe) {
            // Block input if eliminated or removed from this match.
            if (engine != null && (engine.isEliminated(myPlayerIdx) || engine.hasLeft(myPlayerIdx))) {
                tvYourTurn.setText("You're out — game continues");
                btnRoll.setEnabled(false);
            } else {
                if (isHoldRollMode()) {
                    if (awaitingBankDecision && localTurnScore > 0) {
                        tvYourTurn.setText(
                                "🎲 +" + localTurnScore + " pending — Bank it or Roll Again?");
                    } else {
                        tvYourTurn.setText("⏱  Your Turn — Roll to build a score!");
                    }
                } else {
                    tvYourTurn.setText("⏱  Your Turn — Roll the dice!");
                }
                btnRoll.setEnabled(true);
            }
        } else {
            String n = players.get(currentTurn).name;
            String statusSuffix = "";
            if (engine != null) {
                if (engine.hasLeft(currentTurn)) statusSuffix = " (left)";
                else if (engine.isEliminated(currentTurn)) statusSuffix = " (out)";
                else if (!engine.isPlayerOnline(currentTurn) && !players.get(currentTurn).isBot) {
                    statusSuffix = " (away)";
                }
            }
            tvYourTurn.setText(truncateName(n) + "'s Turn" + statusSuffix);
            btnRoll.setEnabled(false);
        }
        // Also re-route the BANK button visibility.
        refreshHoldRollVisibility();
    }

    // ─────────────────────────── LiveSyncEngine callbacks ──────────────────

    @Override
    public void onChancesChanged(int playerIdx, int left) {
        int total = players.size();
        int slot = slotForPlayer(total, playerIdx);
        if (slot < 0) return;
        renderChanceDots(slot, left);
    }

    @Override
    public void onEliminated(int playerIdx) {
        if (playerIdx < 0 || playerIdx >= players.size()) return;
        renderSlotStatusFor(playerIdx);
        if (playerIdx == myPlayerIdx && !gameOver) {
            tvYourTurn.setText("⚠️  You're out — chances finished");
            btnRoll.setEnabled(false);
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed() || gameOver) return;
                routeToLossActivity("ELIMINATED");
            }, 1400L);
        }
    }

    private void routeToLossActivity(String endReasonHint) {
        if (gameOver) return;
        gameOver = true;
        cancelTurnTimer();
        hideAllTurnArrows();
        if (btnRoll != null) btnRoll.setEnabled(false);
        releaseVoiceChat();
        LiveGameManager.markEnded(this, "LOSS");

        int[] ranking = computeRanking();
        Player topOpp = pickTopOpponent();

        saveMatchOutcome(/* meWon= */ false, topOpp, endReasonHint, ranking);
        GameForegroundService.stop(getApplicationContext());

        int    finalScore    = (myPlayerIdx >= 0 && myPlayerIdx < players.size())
                ? players.get(myPlayerIdx).score : 0;
        Player finalWinner   = (topOpp != null) ? topOpp : null;
        String[] lbData      = buildLeaderboardExtras(ranking);

        handler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            LiveGameManager.clear(this);
            Intent loss = new Intent(this, LossActivity.class);
            loss.putExtra("score",      finalScore);
            loss.putExtra("winnerName", finalWinner == null ? "Opponent" : finalWinner.name);
            loss.putExtra("winnerPhoto", finalWinner != null && finalWinner.photoUrl != null
                    ? finalWinner.photoUrl : "");
            loss.putExtra("endReason",  endReasonHint);
            loss.putExtra("prize",      prize);
            loss.putExtra("entry_fee",  entryFee);
            loss.putExtra("match_type", matchType);
            loss.putExtra("target_score", targetScore);
            // ── populate parallel arrays for the results leaderboard ─
            loss.putExtra("lb_names",   lbData[0].split("\\|", -1));
            loss.putExtra("lb_scores",  lbData[1].split("\\|", -1));
            loss.putExtra("lb_photos",  lbData[2].split("\\|", -1));
            loss.putExtra("lb_status",  lbData[3].split("\\|", -1));
            loss.putExtra("lb_isMe",    lbData[4].split("\\|", -1));
            loss.putExtra("myRank",     findMyRank(ranking));
            startActivity(loss);
            finish();
        }, 600L);
    }

    /**
     * Build a ranking order: ALIVE players first, eliminated / left
     * players after them; each group by score DESC, then slot order.
     */
    private int[] computeRanking() {
        final Integer[] boxed = new Integer[players.size()];
        for (int i = 0; i < players.size(); i++) boxed[i] = i;

        Arrays_sort(boxed);

        int[] out = new int[boxed.length];
        for (int i = 0; i < boxed.length; i++) out[i] = boxed[i];
        return out;
    }

    private void Arrays_sort(Integer[] boxed) {
        Arrays.sort(boxed, new Comparator<Integer>() {
            @Override public int compare(Integer ai, Integer bi) {
                boolean aOut = (engine != null) && (engine.isEliminated(ai) || engine.hasLeft(ai));
                boolean bOut = (engine != null) && (engine.isEliminated(bi) || engine.hasLeft(bi));
                if (aOut != bOut) return aOut ? 1 : -1;     // alive first
                int sa = players.get(ai).score;
                int sb = players.get(bi).score;
                if (sa != sb) return sb - sa;             // higher score first
                return ai - bi;                             // tiebreak: slot
            }
        });
    }

    private int findMyRank(int[] ranking) {
        for (int i = 0; i < ranking.length; i++) {
            if (ranking[i] == myPlayerIdx) return i + 1;
        }
        return ranking.length;
    }

    /** Parallel pipe-delimited arrays for the leaderboard intent. */
    private String[] buildLeaderboardExtras(int[] ranking) {
        StringBuilder names = new StringBuilder();
        StringBuilder scores = new StringBuilder();
        StringBuilder photos = new StringBuilder();
        StringBuilder status = new StringBuilder();
        StringBuilder isMeArr = new StringBuilder();
        for (int rank = 0; rank < ranking.length; rank++) {
            int idx = ranking[rank];
            Player p = players.get(idx);
            if (rank > 0) {
                names.append('|'); scores.append('|'); photos.append('|');
                status.append('|'); isMeArr.append('|');
            }
            names.append(p.name == null ? "Player" : p.name.replace("|", "/"));
            scores.append(p.score);
            photos.append(p.photoUrl == null ? "" : p.photoUrl.replace("|", ""));
            String s = "ALIVE";
            if      (engine != null && engine.hasLeft(idx))      s = "LEFT";
            else if (engine != null && engine.isEliminated(idx)) s = "OUT";
            status.append(s);
            isMeArr.append(idx == myPlayerIdx ? "true" : "false");
        }
        return new String[]{
                names.toString(), scores.toString(), photos.toString(),
                status.toString(), isMeArr.toString()
        };
    }

    private Player pickTopOpponent() {
        Player best = null;

        for (int i = 0; i < players.size(); i++) {
            if (i == myPlayerIdx) continue;
            Player p = players.get(i);
            
            // Highest score among all opponents, eliminated ones included.
            if (best == null || p.score > best.score) {
                best = p;
            }
        }
        if (best == null && !players.isEmpty()) best = players.get(0);
        return best;
    }

    @Override
    public void onPlayerLeft(int playerIdx) {
        if (playerIdx < 0 || playerIdx >= players.size()) return;
        renderSlotStatusFor(playerIdx);
    }

    @Override
    public void onPresenceChanged(int playerIdx, boolean online) {
        if (playerIdx < 0 || playerIdx >= players.size()) return;
        renderSlotStatusFor(playerIdx);
        // Also refresh the turn label so the "(away)" suffix is correct.
        if (currentTurn == playerIdx) refreshTurnLabel();
    }

    @Override
    public void onGameFinished(int winnerIdx, String winnerUid) {
        releaseVoiceChat();
        endGame(winnerIdx);
    }

    @Override
    public void onHostChanged(boolean weAreHost) {
    }

    @Override
    public void onRoomEventsLoaded(List<GameRoomEvent> events) {
    }

    @Override
    public void onRoomEventAdded(GameRoomEvent event) {
    }

    // ─────────────────────────── Slot status frame (头像框) ────────────────

    /**
     * Render the status overlay frame for {@code playerIdx}.
     * Applies an {@link OvershootInterpolator} pop so the icon
     * doesn't pop abruptly when the state changes.
     */
    private void renderSlotStatusFor(int playerIdx) {
        int total = players.size();
        int slot  = slotForPlayer(total, playerIdx);
        if (slot < 0) return;
        // Reset avatar alpha to fully opaque on every render.
        if (slotAvatars[slot] != null) slotAvatars[slot].setAlpha(1f);
        if (slotNames[slot]   != null) slotNames[slot].setAlpha(1f);

        SlotStatus status = computeStatus(playerIdx);
        FrameLayout frame = slotStatusFrame[slot];
        ImageView  icon  = slotStatusIcon[slot];
        if (frame == null || icon == null) return;

        if (playerIdx == myPlayerIdx || status == SlotStatus.NONE) {
            frame.setVisibility(View.GONE);
            return;
        }

        int iconRes = R.drawable.ic_away;
        int tint    = 0xFFFFD166;
        switch (status) {
            case AWAY:
                iconRes = R.drawable.ic_away;
                tint = 0xFFFFD166;
                break;
            case OFFLINE:
                iconRes = R.drawable.ic_close;
                tint = 0xFFFFA94D;
                break;
            case LEFT:
                iconRes = R.drawable.ic_logout;
                tint = 0xFFFF6B6B;
                break;
        }
        icon.setImageResource(iconRes);
        icon.setColorFilter(tint);

        // Pop-in entrance — slight overshoot for a soft settle.
        frame.setVisibility(View.VISIBLE);
        frame.setAlpha(0f);
        frame.setScaleX(0.6f);
        frame.setScaleY(0.6f);
        frame.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(220L)
                .start();
    }

    private SlotStatus computeStatus(int playerIdx) {
        if (engine == null) return SlotStatus.NONE;
        if (playerIdx < 0 || playerIdx >= players.size()) return SlotStatus.NONE;
        Player p = players.get(playerIdx);
        if (p == null || p.isBot) return SlotStatus.NONE;
        if (engine.hasLeft(playerIdx))      return SlotStatus.LEFT;
        if (engine.isPlayerOnline(playerIdx)) {
            // Online players show no indicator unless eliminated.
            if (engine.isEliminated(playerIdx)) return SlotStatus.OFFLINE;
            return SlotStatus.NONE;
        }
        // Player is offline.
        if (engine.isEliminated(playerIdx)) return SlotStatus.OFFLINE;
        return SlotStatus.AWAY;
    }

    // ─────────────────────────── Per-mode hooks ───────────────────────────

    private void bindPlayersToSlots() {
        final int total = players.size();

        for (View v : slotViews)            if (v != null) v.setVisibility(View.INVISIBLE);
        for (LinearLayout r : rows)         if (r != null) r.setVisibility(View.GONE);
        for (FrameLayout f : slotStatusFrame) if (f != null) f.setVisibility(View.GONE);

        for (int i = 0; i < total; i++) {
            int slot = slotForPlayer(total, i);
            if (slot < 0) continue;
            View panel = slotViews[slot];
            if (panel == null) continue;
            panel.setVisibility(View.VISIBLE);

            Player p = players.get(i);
            String displayName = (i == myPlayerIdx) ? "You" : truncateName(p.name);
            slotNames[slot].setText(displayName);
            slotScores[slot].setText(String.valueOf(p.score));
            int chances = (engine != null) ? engine.getChancesLeft(i) : 3;
            renderChanceDots(slot, chances);
            loadAvatarInto(p, slotAvatars[slot]);
            // tap handler — social sheet for the local slot OR
            // the gift sheet for any other player.
            panel.setTag(Integer.valueOf(i));
            if (spectatorMode) {
                // Spectator can still see names + scores but nothing
                // is actionable. Strip the tap handler so a misclick
                // can't trigger a gift send / social-sheet open.
                panel.setOnClickListener(null);
                panel.setClickable(false);
            } else {
                panel.setOnClickListener(v -> {
                    if (gameOver) return;
                    Integer idx = (Integer) v.getTag();
                    if (idx == null) return;
                    if (idx < 0 || idx >= players.size()) return;
                    if (idx == myPlayerIdx) {
                        showSocialSheet(1);
                    } else {
                        openGiftSheet(idx);
                    }
                });
            }

            LinearLayout row = rows[i];
            if (row != null) {
                row.setVisibility(View.VISIBLE);
                rowRolled[i].setText(displayName + " — Rolled: 0");
                rowTotals[i].setText(String.valueOf(p.score));
                if (rowRanks[i] != null) rowRanks[i].setText(String.valueOf(i + 1));
                loadAvatarInto(p, rowAvatars[i]);
                // Tag each row with the player idx so a tap can resolve.
                row.setTag(Integer.valueOf(i));
            }

            boundPlayers.add(i);
        }

        applyTurnVisuals();
    }

    /** Truncate long names so the slot pill stays compact. */
    private String truncateName(String raw) {
        if (raw == null) return "Player";
        if (raw.length() <= 10) return raw;
        return raw.substring(0, 9) + "…";
    }

    private void renderChanceDots(int slot, int total) {
        LinearLayout ll = slotChances[slot];
        if (ll == null) return;
        ll.removeAllViews();
        int dp = (int) getResources().getDisplayMetrics().density;
        for (int d = 0; d < 3; d++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(8 * dp, 8 * dp);
            lp.setMarginStart(d == 0 ? 0 : 4 * dp);
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(
                    d < total ? R.drawable.bg_chance_dot_filled : R.drawable.bg_chance_dot_empty);
            ll.addView(dot);
        }
    }

    private void loadAvatarInto(Player p, ImageView iv) {
        if (p == null) {
            AvatarUtils.loadAvatar(iv, null);
            return;
        }
        AvatarUtils.loadAvatar(iv, p.photoUrl, p.name, p.uid, p.isBot);
    }

    private void loadAvatarInto(String url, ImageView iv) {
        AvatarUtils.loadAvatar(iv, url);
    }

    // ─────────────────────────── Roll dispatch ────────────────────────────

    /**
     * Roll handler. Two paths:
     *
     * <ul>
     *   <li><b>CLASSIC</b> — engine.requestUserRoll(rolled).
     *       Every roll is the final word.</li>
     *   <li><b>HOLD_ROLL</b> — delegated to {@link #onUserRollHoldRoll()}.</li>
     * </ul>
     *
     * The optimistic dice animation fires identically for both modes.
     */
    private void onUserRoll() {
        if (gameOver || rolling) return;
        if (engine == null) return;
        if (networkPaused || NetworkStateManager.isOffline()) {
            NetworkStateManager.requireOnlineOrToast(this);
            return;
        }
        if (myPlayerIdx < 0 || myPlayerIdx >= players.size()) return;
        if (currentTurn != myPlayerIdx) return;
        if (engine.isEliminated(myPlayerIdx) || engine.hasLeft(myPlayerIdx)) return;

        // Dispatch branch — two separate code paths so the
        // Double / Bust semantics don't muddy the Classic math.
        if (isHoldRollMode()) {
            onUserRollHoldRoll();
        } else {
            rolling = true;
            cancelTurnTimer();
            SoundManager.get(this).play("dice");
            final int rolled = 1 + random.nextInt(6);
            animateDiceRollingSmooth(rolled, null);
            btnRoll.setEnabled(false);
            handler.postDelayed(() -> {
                if (gameOver || isFinishing() || isDestroyed()) { rolling = false; return; }
                if (engine != null) engine.requestUserRoll(rolled);
                rolling = false;
            }, 700L);
        }
    }

    /** True iff this match's mode is HOLD_ROLL. Uses the engine when
     *  bound, otherwise falls back to the stored playMode. */
    private boolean isHoldRollMode() {
        if (engine != null) return engine.isHoldRollMode();
        return "holdroll".equalsIgnoreCase(playMode);
    }

    /** Handler for the <b>HOLD_ROLL</b> mode roll path. Resolves the
     *  dice roll locally first (optimistic animation), then branches:
     *  <ul>
     *    <li><b>1 or 3</b> → BUST: flash overlay, ask engine to
     *        reset turn.</li>
     *    <li><b>2/4/5</b> → safe accumulate: points += roll, dispatch
     *        to engine.</li>
     *    <li><b>6</b> → DOUBLE: points += 12, dispatch to engine,
     *        same as safe accumulate but with a celebratory overlay.</li>
     *  </ul> */
    private void onUserRollHoldRoll() {
        rolling = true;
        awaitingBankDecision = false;
        SoundManager.get(this).play("dice");
        final int rolled = 1 + random.nextInt(6);
        btnRoll.setEnabled(false);
        if (btnBank != null) btnBank.setEnabled(false);

        // Step 1 — optimistic smooth dice flip animation
        animateDiceRollingSmooth(rolled, /* onEnd */ null);

        // Step 2 — at end of animation, branch on result
        handler.postDelayed(() -> {
            if (gameOver || isFinishing() || isDestroyed()) { rolling = false; return; }
            if (engine == null) { rolling = false; return; }

            if (rolled == 1 || rolled == 3) {
                // ── BUST path — 1/3 give no score, lose accumulated ─
                showHoldRollFlash("💥  BUST!\n"
                        + "Turn lost — next player", 0xFFFF4D4D);
                localTurnScore = 0;
                updateTurnScoreChip();
                engine.requestHoldRollBust(rolled);
            } else {
                // ── Accumulate path — a 6 counts as 12 ──────────────
                int newPoints = rolled;
                if (rolled == 6) {
                    newPoints = 12;
                }
                localTurnScore += newPoints;
                updateTurnScoreChip();
                // Flash only for DOUBLE.
                if (rolled == 6) {
                    showHoldRollFlash("🔥  DOUBLE!  +12", 0xFFFFD166);
                }
                engine.requestHoldRollIntermediate(rolled);
                awaitingBankDecision = true;
                refreshHoldRollVisibility();
            }
            rolling = false;
        }, 700L);
    }

}
