package com.telrorix.king.activitiys;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveGameManager;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Realtime challenge gameplay activity driven by {@link LiveSyncEngine} callbacks.
 */
public class GameActivity extends AppCompatActivity
        implements LiveSyncEngine.Listener {

    // ── Core views ─────────────────────────────────────────
    private TextView tvYourTurn;
    private TextView tvCoinsHeader;

    private View fabGameSettings;
    private TextView tvFabGameSettingsLabel;
    private ImageView ivFabGameSettings;

    private View btnRoll;
    private View     bottomBar;

    // ── Match metadata ─────────────────────────────────────
    private String gameId;
    private String matchType;
    private int entryFee;
    private int prize;
    private boolean freePlay;
    private boolean spectatorMode;
    private LiveSyncEngine engine;

    // ── Qualifying target / entry metadata ──────────────────
    private int targetScore = 100;
    private String liveGameCode = "";
    private int localTurnScore = 0;
    private boolean awaitingBankDecision = false;
    private boolean fabHandleExpanded = false;
    private final Runnable fabHandleCollapseRunnable = () -> setFabHandleExpanded(false, true);

    private Dialog quickSettingsDialog;
    private TextView tvQuickSettingsCoins;
    private TextView tvQuickSettingsEntry;
    private TextView tvQuickSettingsCode;
    private TextView tvQuickSettingsTarget;
    private TextView tvQuickSettingsTargetHint;
    private TextView tvQuickSettingsTargetChip;
    private TextView tvQuickSettingsThemeState;
    private TextView btnQuickSettingsSound;
    private TextView btnQuickSettingsVoice;
    private TextView btnQuickThemeLight;
    private TextView btnQuickThemeDark;
    private TextView btnQuickThemeSystem;

    // ── Slot / row views ───────────────────────────────────
    private final TextView[] slotScores = new TextView[6];
    private final TextView[] rowRolled  = new TextView[5];
    private final TextView[] rowTotals  = new TextView[5];

    // ── State ──────────────────────────────────────────────
    private final List<Player> players    = new ArrayList<>();
    private int myPlayerIdx = -1;
    private int currentTurn = -1;
    private boolean gameOver = false;
    private boolean reached50 = false;
    private long lastTurnDeadlineMs = 0L;

    // ── Infra ──────────────────────────────────────────────
    private final Handler     handler     = new Handler(Looper.getMainLooper());

    // ════════════════════════════════════════════════════════
    //  EDGE-DOCKED SETTINGS HANDLE
    // ════════════════════════════════════════════════════════

    private void setFabHandleExpanded(boolean expand, boolean animate) {
        fabHandleExpanded = expand;
        if (ivFabGameSettings != null) {
            ivFabGameSettings.setImageResource(expand ? R.drawable.ic_settings : R.drawable.ic_chevron_right);
            // Collapsed and docked right, the right-pointing chevron is mirrored so it points back
            // into the screen. Expanded, the gear is never mirrored.
            ivFabGameSettings.setScaleX(expand || !isFabDockedRight() ? 1f : -1f);
            ivFabGameSettings.animate()
                    .rotation(expand ? 180f : 0f)
                    .setDuration(animate ? 220 : 0)
                    .start();
        }
        if (tvFabGameSettingsLabel != null) {
            tvFabGameSettingsLabel.setVisibility(View.GONE);
            tvFabGameSettingsLabel.setAlpha(0f);
        }
        if (fabGameSettings != null && fabGameSettings.getParent() instanceof View) {
            positionFabHandleForState(fabGameSettings, (View) fabGameSettings.getParent(), expand, animate);
        }
        updateFabHandleIconPlacement(expand);
        // Expanding arms an automatic collapse. Collapsing cancels any pending one so a stale
        // runnable cannot fire later.
        if (expand) {
            scheduleFabHandleCollapse();
        } else {
            handler.removeCallbacks(fabHandleCollapseRunnable);
        }
    }

    private boolean isFabDockedRight() {
        // With no parent view, the handle is treated as docked right.
        if (fabGameSettings == null || !(fabGameSettings.getParent() instanceof View)) return true;
        View parent = (View) fabGameSettings.getParent();
        // Docked right when X is at or past the midpoint of the free range. With parent 1080 and
        // fab 160, that is X ≥ 460. This is the same test as "centre ≥ parent/2" in
        // snapFabToNearestEdge, so both methods agree on the side.
        return fabGameSettings.getX() >= ((parent.getWidth() - fabGameSettings.getWidth()) / 2f);
    }

    private void snapFabToNearestEdge(View fab, View parent, boolean animate) {
        float fabCenterX = fab.getX() + (fab.getWidth() / 2f);
        boolean dockRight = fabCenterX >= (parent.getWidth() / 2f);
        float handleInset = dp(34);
        // When collapsed, only 34dp of the handle stays on screen. On the left the X goes
        // negative: with a 120px fab and a 34px inset, X = -86.
        float targetX = dockRight ? parent.getWidth() - handleInset : -fab.getWidth() + handleInset;

        float topSafe = dp(92);
        float bottomSafe = dp(24) + (bottomBar != null ? bottomBar.getHeight() : 0);
        float minY = topSafe;
        // The max keeps maxY ≥ minY, so the clamp cannot invert when the parent is shorter than
        // the top and bottom safe areas combined.
        float maxY = Math.max(minY, parent.getHeight() - fab.getHeight() - bottomSafe);
        float clampedY = Math.max(minY, Math.min(maxY, fab.getY()));

        if (animate) {
            // Icon placement runs again at the end of the animation because isFabDockedRight reads
            // the live X, which still holds the old position while moving.
            fab.animate()
                    .x(targetX)
                    .y(clampedY)
                    .setDuration(220)
                    .withEndAction(() -> updateFabHandleIconPlacement(fabHandleExpanded))
                    .start();
        } else {
            fab.setX(targetX);
            fab.setY(clampedY);
            updateFabHandleIconPlacement(fabHandleExpanded);
        }

        // Only a collapsed chevron is mirrored. An expanded gear keeps scale 1.
        if (!fabHandleExpanded && ivFabGameSettings != null) {
            ivFabGameSettings.setScaleX(dockRight ? -1f : 1f);
        }
    }

    private void positionFabHandleForState(View fab, View parent, boolean expanded, boolean animate) {
        // The side is read from the current X before moving, so expanding or collapsing never
        // switches sides.
        boolean dockRight = isFabDockedRight();
        float margin = dp(10);
        float collapsedInset = dp(34);
        float restingX;

        if (expanded) {
            restingX = dockRight
                    ? parent.getWidth() - fab.getWidth() - margin
                    : margin;
        } else {
            restingX = dockRight
                    ? parent.getWidth() - collapsedInset
                    : -fab.getWidth() + collapsedInset;
        }

        // As in snapFabToNearestEdge, the end action re-reads the side once the handle has
        // settled.
        if (animate) {
            fab.animate()
                    .x(restingX)
                    .setDuration(220)
                    .withEndAction(() -> updateFabHandleIconPlacement(expanded))
                    .start();
        } else {
            fab.setX(restingX);
            updateFabHandleIconPlacement(expanded);
        }

        if (ivFabGameSettings != null) {
            ivFabGameSettings.setScaleX(expanded || !dockRight ? 1f : -1f);
        }
    }

    private void updateFabHandleIconPlacement(boolean expanded) {
        if (ivFabGameSettings == null) return;
        boolean dockRight = isFabDockedRight();
        float iconOffset = expanded ? 0f : dp(12);
        // A collapsed icon shifts 12dp toward the screen's centre, into the strip that stays
        // visible: left when docked right, right when docked left.
        ivFabGameSettings.setTranslationX(expanded ? 0f : (dockRight ? -iconOffset : iconOffset));
        if (tvFabGameSettingsLabel != null) {
            tvFabGameSettingsLabel.setVisibility(View.GONE);
            tvFabGameSettingsLabel.setAlpha(0f);
        }
    }

    private void showQuickSettingsDialog() {
        ensureQuickSettingsDialog();
        updateQuickSettingsDialog();
        if (quickSettingsDialog != null && !quickSettingsDialog.isShowing()) {
            quickSettingsDialog.show();
            // The window is adjusted after show(). -1/-2 are MATCH_PARENT width and WRAP_CONTENT
            // height. The background is transparent so the layout's own background shows, pinned
            // to the bottom.
            if (quickSettingsDialog.getWindow() != null) {
                quickSettingsDialog.getWindow().setLayout(-1, -2);
                quickSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                quickSettingsDialog.getWindow().setGravity(Gravity.BOTTOM);
            }
        }
    }

    private void ensureQuickSettingsDialog() {
        // The dialog is built once and its views cached. Later calls reuse them and only refresh
        // the contents.
        if (quickSettingsDialog != null) return;

        quickSettingsDialog = new Dialog(this);
        quickSettingsDialog.setContentView(R.layout.dialog_game_quick_settings);
        quickSettingsDialog.setCanceledOnTouchOutside(true);

        tvQuickSettingsCoins = quickSettingsDialog.findViewById(R.id.tvQuickSettingsCoins);
        tvQuickSettingsEntry = quickSettingsDialog.findViewById(R.id.tvQuickSettingsEntry);
        tvQuickSettingsCode = quickSettingsDialog.findViewById(R.id.tvQuickSettingsCode);
        tvQuickSettingsTarget = quickSettingsDialog.findViewById(R.id.tvQuickSettingsTarget);
        tvQuickSettingsTargetHint = quickSettingsDialog.findViewById(R.id.tvQuickSettingsTargetHint);
        tvQuickSettingsTargetChip = quickSettingsDialog.findViewById(R.id.tvQuickSettingsTargetChip);
        tvQuickSettingsThemeState = quickSettingsDialog.findViewById(R.id.tvQuickSettingsThemeState);
        btnQuickSettingsSound = quickSettingsDialog.findViewById(R.id.btnQuickSettingsSound);
        btnQuickSettingsVoice = quickSettingsDialog.findViewById(R.id.btnQuickSettingsVoice);
        btnQuickThemeLight = quickSettingsDialog.findViewById(R.id.btnQuickThemeLight);
        btnQuickThemeDark = quickSettingsDialog.findViewById(R.id.btnQuickThemeDark);
        btnQuickThemeSystem = quickSettingsDialog.findViewById(R.id.btnQuickThemeSystem);

        View close = quickSettingsDialog.findViewById(R.id.btnQuickSettingsClose);
        View rules = quickSettingsDialog.findViewById(R.id.btnQuickSettingsRules);

        if (close != null) {
            close.setOnClickListener(v -> {
                handler.removeCallbacks(fabHandleCollapseRunnable);
                setFabHandleExpanded(false, true);
                quickSettingsDialog.dismiss();
            });
        }
        // Every dismissal path collapses the handle. Close triggers this as well as its own
        // collapse, which is harmless because collapsing is repeatable.
        quickSettingsDialog.setOnDismissListener(dialog -> {
            handler.removeCallbacks(fabHandleCollapseRunnable);
            setFabHandleExpanded(false, true);
        });
        if (rules != null) {
            rules.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);
                // The dialog is dismissed before the rules screen starts, so it is not showing on
                // return.
                quickSettingsDialog.dismiss();
                startActivity(new Intent(this, HowToPlayActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            });
        }
        if (btnQuickSettingsSound != null) {
            btnQuickSettingsSound.setOnClickListener(v -> {
                pressFeedback(v);
                SoundManager sm = SoundManager.get(this);
                // The sound-effects flag drives the toggle, and background music is forced to
                // match it.
                boolean nowOn = !sm.isSfxEnabled();
                sm.setSfxEnabled(nowOn);
                sm.setBgmEnabled(nowOn);
                if (nowOn) {
                    sm.startBgm();
                    // The click plays only after enabling, so it is audible.
                    sm.play("click");
                } else {
                    sm.stopBgm();
                }
                renderSoundToggle();
            });
        }
        if (btnQuickSettingsVoice != null) {
            btnQuickSettingsVoice.setOnClickListener(v -> {
                pressFeedback(v);
                toggleVoiceMic();
            });
        }
        // Theme modes: 1 = light, 2 = dark, 0 = follow system
        if (btnQuickThemeLight != null) {
            btnQuickThemeLight.setOnClickListener(v -> applyThemeModeFromQuickSettings(1));
        }
        if (btnQuickThemeDark != null) {
            btnQuickThemeDark.setOnClickListener(v -> applyThemeModeFromQuickSettings(2));
        }
        if (btnQuickThemeSystem != null) {
            btnQuickThemeSystem.setOnClickListener(v -> applyThemeModeFromQuickSettings(0));
        }
    }

    private void updateQuickSettingsDialog() {
        if (tvQuickSettingsEntry != null) {
            tvQuickSettingsEntry.setText(freePlay ? "FREE" : entryFee + " coins");
        }
        if (tvQuickSettingsCode != null) {
            tvQuickSettingsCode.setText(TextUtils.isEmpty(liveGameCode) ? "CODE PENDING" : "CODE " + liveGameCode);
        }
        // This copies whatever the header shows right now. loadCoinsHeader runs afterwards.
        if (tvQuickSettingsCoins != null && tvCoinsHeader != null) {
            tvQuickSettingsCoins.setText(tvCoinsHeader.getText());
        }
        renderQuickSettingsTarget();
        renderSoundToggle();
        renderVoiceToggle();
        renderQuickThemeButtons();
        loadCoinsHeader();
    }

    private void renderQuickSettingsTarget() {
        // Only 50 and 100 are valid targets; anything else is shown as 100
        int safeTarget = targetScore == 50 || targetScore == 100 ? targetScore : 100;
        if (tvQuickSettingsTarget != null) {
            tvQuickSettingsTarget.setText("First to " + safeTarget);
        }
        if (tvQuickSettingsTargetHint != null) {
            tvQuickSettingsTargetHint.setText(safeTarget == 50 ? "Quick mode — short match" : "Classic length match");
        }
        if (tvQuickSettingsTargetChip != null) {
            tvQuickSettingsTargetChip.setText(safeTarget + " PTS");
        }
    }

    private void renderQuickThemeButtons() {
        if (btnQuickThemeLight == null || btnQuickThemeDark == null || btnQuickThemeSystem == null) return;

        int mode = ThemeManager.getSavedMode(this);
        styleQuickThemeButton(btnQuickThemeLight, mode == 1);
        styleQuickThemeButton(btnQuickThemeDark, mode == 2);
        styleQuickThemeButton(btnQuickThemeSystem, mode == 0);

        if (tvQuickSettingsThemeState != null) {
            if (mode == 1) {
                tvQuickSettingsThemeState.setText("Theme: Light mode active");
            } else if (mode == 2) {
                tvQuickSettingsThemeState.setText("Theme: Dark mode active");
            } else {
                tvQuickSettingsThemeState.setText("Theme: Following system mode");
            }
        }
    }

    private void styleQuickThemeButton(TextView view, boolean active) {
        if (view == null) return;
        view.setBackgroundResource(active ? R.drawable.bg_quick_settings_theme_active : R.drawable.bg_quick_settings_tile);
        view.setTextColor(active
                ? ContextCompat.getColor(this, R.color.quick_theme_active_text)
                : ContextCompat.getColor(this, R.color.text_primary));
        view.setAlpha(active ? 1f : 0.92f);
    }

    private void applyThemeModeFromQuickSettings(int mode) {
        SoundManager.get(this).play("click");
        // Choosing the active mode only re-renders. It does not recreate the activity.
        if (ThemeManager.getSavedMode(this) == mode) {
            updateQuickSettingsDialog();
            return;
        }
        ThemeManager.setMode(this, mode);
        // The dialog is dismissed before recreate so it does not outlive this activity instance.
        if (quickSettingsDialog != null && quickSettingsDialog.isShowing()) {
            quickSettingsDialog.dismiss();
        }
        // The activity is recreated so the newly saved theme mode takes effect.
        recreate();
    }

    private void attachToEngine() {
        // Spectators never attach to the engine.
        if (spectatorMode) return;
        if (gameId == null || gameId.isEmpty()) {
            tvYourTurn.setText("No game found");
            btnRoll.setEnabled(false);
            return;
        }
        // The service is started first so that getEngine has something to return, either now or
        // during polling.
        GameForegroundService.start(getApplicationContext(),
                gameId, matchType, entryFee, prize, freePlay,
                FirebaseHelper.uid());

        LiveSyncEngine existing = GameForegroundService.getEngine();
        // An engine is reused only if the service is running this same gameId, so a previous
        // game's engine is never attached.
        if (existing != null && gameId.equals(GameForegroundService.getActiveGameId())) {
            engine = existing;
            engine.setListener(this);
        } else {
            attemptAttach(0);
        }
    }

    // Polls the foreground service every 200 ms until its engine for this game is available
    private void attemptAttach(int tries) {
        // Polling stops once an engine is attached or the activity is closing.
        if (isFinishing() || isDestroyed() || engine != null) return;
        // This gives up after 21 polls of 200 ms, about 4.2 s, and leaves only the "Reconnecting…"
        // label.
        if (tries > 20) {
            tvYourTurn.setText("Reconnecting…");
            return;
        }
        handler.postDelayed(() -> {
            LiveSyncEngine e = GameForegroundService.getEngine();
            if (e != null && gameId.equals(GameForegroundService.getActiveGameId())) {
                engine = e;
                engine.setListener(this);
            } else {
                attemptAttach(tries + 1);
            }
        }, 200);
    }

    @Override public void onPlayersLoaded(List<Player> ps, int meIdx, boolean isFreshGame) {
        // The list is replaced wholesale. A meIdx below 0 is not persisted.
        players.clear(); players.addAll(ps); myPlayerIdx = meIdx;
        if (myPlayerIdx >= 0) LiveGameManager.savePlayerIdx(this, myPlayerIdx);
        bindPlayersToSlots(); applyTurnVisuals(); refreshHoldRollVisibility(); showMicChipsForAllHumans();
        if (engine != null)
            for (int i = 0; i < players.size(); i++) renderSlotStatusFor(i);
        refreshTurnLabel(); refreshGiftTargets();
        // A failure to start voice chat is swallowed so it cannot abort the player load.
        try { maybeStartVoiceChat(); } catch (Throwable ignore) {}
    }

    @Override public void onScoreChanged(int playerIdx, int newScore, int rolled, boolean wasAutoRoll) {
        // The index must lie within players. rowRolled and rowTotals hold 5 entries, slotScores 6.
        if (playerIdx < 0 || playerIdx >= players.size()) return;
        // The old score is captured before overwriting, so the 50-point crossing check can compare
        // the two.
        int oldScore = players.get(playerIdx).score;
        players.get(playerIdx).score = newScore;
        int total  = players.size();
        int slotId = slotForPlayer(total, playerIdx);
        if (slotId < 0) return;

        // Only the local player's manual rolls skip the rolling animation. Auto-rolls and other
        // players' rolls animate first, then show the badge.
        boolean isMyRoll = (playerIdx == myPlayerIdx && !wasAutoRoll);
        if (!isMyRoll) {
            SoundManager.get(this).play("dice");
            final int rolledCopy = rolled;
            animateDiceRollingSmooth(rolled, () -> {
                if (isFinishing() || isDestroyed()) return;
                showRolledBadge(slotId, rolledCopy); floatRolledNumber(rolledCopy);
                playRollSideEffects(playerIdx, oldScore, newScore, rolledCopy);
            });
        } else {
            final int rolledCopy = rolled; final int slotCopy = slotId;
            // A delay of 0 still defers the work until after this callback finishes. The closing
            // check runs again when it fires.
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed()) return;
                showDiceFace(rolledCopy); showRolledBadge(slotCopy, rolledCopy); floatRolledNumber(rolledCopy);
                playRollSideEffects(playerIdx, oldScore, newScore, rolledCopy);
            }, 0);
        }
        if (slotScores[slotId] != null) {
            slotScores[slotId].setText(String.valueOf(newScore));
            slotScores[slotId].startAnimation(AnimationUtils.loadAnimation(this, R.anim.turn_highlight));
        }
        String displayName = (playerIdx == myPlayerIdx) ? "You" : truncateName(players.get(playerIdx).name);
        if (rowRolled[playerIdx] != null)
            rowRolled[playerIdx].setText(displayName + " — Rolled: " + rolled + (wasAutoRoll ? " (auto)" : ""));
        if (rowTotals[playerIdx] != null)
            rowTotals[playerIdx].setText(String.valueOf(newScore));
        reorderRowsByRank();
    }

    private void playRollSideEffects(int playerIdx, int oldScore, int newScore, int rolled) {
        if (rolled == 6) {
            if (playerIdx == myPlayerIdx) SoundManager.get(this).play("player6");
            else                          SoundManager.get(this).play("dice_low");
        }
        // This fires at most once per activity instance, on the roll that crosses from below 50,
        // e.g. 46 → 51.
        if (playerIdx == myPlayerIdx && !reached50 && oldScore < 50 && newScore >= 50) {
            reached50 = true;
            SoundManager.get(this).play("player50");
        }
    }

    @Override public void onTurnChanged(int newTurn, long deadlineMs) {
        if (gameOver) return;
        currentTurn = newTurn; lastTurnDeadlineMs = deadlineMs;
        cancelTurnTimer();
        // Turn state is reset before the range check, so hold-roll controls are refreshed even for
        // a turn index of -1.
        localTurnScore = 0; awaitingBankDecision = false;
        refreshHoldRollVisibility();
        if (currentTurn < 0 || currentTurn >= players.size()) return;
        refreshTurnLabel(); applyTurnVisuals();
        if (tvYourTurn != null)
            tvYourTurn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.turn_highlight));
        startTurnTimer(currentTurn, deadlineMs);
    }

    @Override public void onHoldRoll(int playerIdx, int rolled, int newTurnScore, boolean bust) {
        if (gameOver) return;
        // The local player's own hold rolls produce no flash here.
        if (playerIdx != myPlayerIdx) {
            String nm = (playerIdx >= 0 && playerIdx < players.size())
                    ? truncateName(players.get(playerIdx).name) : "Player";
            // Other players' hold-roll flashes are delayed. gameOver and the activity state are
            // re-checked when the flash fires, since either can change in the meantime.
            handler.postDelayed(() -> {
                if (gameOver || isFinishing() || isDestroyed()) return;
                if (bust)          showHoldRollFlash("💥  " + nm + " BUSTED!", 0xFFFF6B6B);
                else if (rolled == 6) showHoldRollFlash("🔥  " + nm + " DOUBLE!  Total +" + newTurnScore, 0xFFFFD166);
                else if (newTurnScore > 0) showHoldRollFlash("🎲  " + nm + " stacking +" + newTurnScore, 0xFFD7E8FF);
            }, 820);
        }
    }

    @Override public void onHoldBank(int playerIdx, int bankedAmount, int newScore) {
        if (gameOver) return;
        // The banked flash is shown only for other players, but the score update below applies to
        // everyone in range.
        if (playerIdx != myPlayerIdx && playerIdx >= 0 && playerIdx < players.size()) {
            String nm = truncateName(players.get(playerIdx).name);
            showHoldRollFlash("✅  " + nm + " banked +" + bankedAmount, 0xFF4AD37C);
        }
        if (playerIdx >= 0 && playerIdx < players.size()) {
            players.get(playerIdx).score = newScore;
            int total = players.size(); int slotId = slotForPlayer(total, playerIdx);
            if (slotId >= 0 && slotScores[slotId] != null) {
                slotScores[slotId].setText(String.valueOf(newScore));
                slotScores[slotId].startAnimation(AnimationUtils.loadAnimation(this, R.anim.turn_highlight));
            }
            if (rowTotals[playerIdx] != null) rowTotals[playerIdx].setText(String.valueOf(newScore));
        }
        // The ranking is reordered even when the index was out of range.
        reorderRowsByRank();
    }
}
