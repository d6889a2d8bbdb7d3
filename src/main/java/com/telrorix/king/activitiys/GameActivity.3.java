package com.telrorix.king.activitiys;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.VoiceParticipantState;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameVoiceChatManager;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.views.PlayerSlotView;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {

    private View bottomBar;
    private TextView btnQuickSettingsSound;
    private TextView btnQuickSettingsVoice;
    private TextView tvCoinsHeader;
    private ImageView ivSoundToggle;
    private TextView tvQuickSettingsCoins;
    private View fabGameSettings;
    /**
     * Bound to the main looper so posted runnables can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean fabHandleExpanded = false;
    private final Runnable fabHandleCollapseRunnable = () -> setFabHandleExpanded(false, true);

    private float fabStartX;
    private float fabStartY;
    private float fabDownRawX;
    private float fabDownRawY;
    private boolean fabDragging = false;
    private int fabTouchSlop = 0;
    /**
     * All slot arrays are indexed by slot id 0..5 as returned by slotForPlayer, not by player
     * index.
     */
    private final View[] slotViews = new View[6];
    private final PlayerSlotView[] slotRings = new PlayerSlotView[6];
    private final ImageView[] slotAvatars = new ImageView[6];
    private final TextView[] slotNames = new TextView[6];
    private final TextView[] slotScores = new TextView[6];
    private final TextView[] slotRolledBadge = new TextView[6];
    private final LinearLayout[] slotChances = new LinearLayout[6];
    private final FrameLayout[] slotStatusFrame = new FrameLayout[6];
    private final ImageView[] slotStatusIcon = new ImageView[6];
    private final FrameLayout[] slotMicFrame = new FrameLayout[6];
    private final ImageView[] slotMicIcon = new ImageView[6];
    private final View[] slotMicSpeaking = new View[6];
    private final TextView[] slotCountdown = new TextView[6];
    private final TextView[] slotChatBubble = new TextView[6];
    private final ImageView[] slotTurnArrow = new ImageView[6];

    private final List<Player> players = new ArrayList<>();
    private int myPlayerIdx = -1;
    private boolean gameOver = false;
    private boolean spectatorMode = false;
    private String gameId;

    private GameVoiceChatManager voiceChatManager;
    private View btnVoiceToggle;
    private ImageView ivVoiceToggle;
    private boolean localMicEnabled = false;

    /**
     * 80 ms press to 94%, then a 160 ms overshoot back to full size.
     */
    private void pressFeedback(View v) {
        if (v == null) return;
        v.animate()
                .scaleX(0.94f).scaleY(0.94f)
                .setDuration(80)
                .withEndAction(() -> v.animate()
                        .scaleX(1f).scaleY(1f)
                        .setInterpolator(new OvershootInterpolator(2.2f))
                        .setDuration(160)
                        .start())
                .start();
    }

    private void renderSoundToggle() {
        boolean on = SoundManager.get(this).isSfxEnabled();
        if (ivSoundToggle != null) {
            ivSoundToggle.setImageResource(on ? R.drawable.ic_volume_on : R.drawable.ic_volume_off);
        }
        if (btnQuickSettingsSound != null) {
            btnQuickSettingsSound.setText(on ? "🔊 Speaker ON" : "🔇 Speaker OFF");
            btnQuickSettingsSound.setBackgroundResource(on ? R.drawable.bg_modern_chip_blue : R.drawable.bg_modern_outline);
        }
    }

    /**
     * Spectators see neither voice control.
     */
    private void renderVoiceToggle() {
        if (spectatorMode) {
            if (btnVoiceToggle != null) btnVoiceToggle.setVisibility(View.GONE);
            if (btnQuickSettingsVoice != null) btnQuickSettingsVoice.setVisibility(View.GONE);
            return;
        }
        if (btnVoiceToggle != null) btnVoiceToggle.setVisibility(View.VISIBLE);
        if (ivVoiceToggle != null) {
            ivVoiceToggle.setImageResource(localMicEnabled ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
        }
        if (btnQuickSettingsVoice != null) {
            btnQuickSettingsVoice.setVisibility(View.VISIBLE);
            btnQuickSettingsVoice.setText(localMicEnabled ? "🎙 Voice chat ON" : "🎙 Voice chat OFF");
            btnQuickSettingsVoice.setBackgroundResource(localMicEnabled ? R.drawable.bg_quick_settings_primary : R.drawable.bg_quick_settings_tile);
        }
    }

    private boolean hasRecordAudioPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void toggleVoiceMic() {
        if (spectatorMode || gameOver) return;
        if (isFinishing() || isDestroyed()) return;
        // Without RECORD_AUDIO this tap only requests the permission. The mic is not toggled in
        // this call.
        if (!hasRecordAudioPermission()) {
            try {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 4106);
            } catch (Throwable ignored) { }
            return;
        }
        try {
            maybeStartVoiceChat();
            if (voiceChatManager != null) {
                // The manager's return value, not a local flip, becomes the shown mic state.
                localMicEnabled = voiceChatManager.toggleMic();
            } else {
                try { Toast.makeText(this, "Voice chat warming up… try again in a sec", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
            }
        } catch (Throwable t) {
            try { Toast.makeText(this, "Voice chat temporarily unavailable", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
        }
        // Redraws the toggle and own chip on every path, including failures, so they match
        // localMicEnabled.
        try { renderVoiceToggle(); } catch (Throwable ignored) { }
        try { renderLocalMicSlot(); } catch (Throwable ignored) { }
    }

    /**
     * Builds the voice manager at most once. It returns early while one exists or while the game
     * id, signed-in uid or roster is still missing.
     */
    private void maybeStartVoiceChat() {
        if (spectatorMode || gameOver) return;
        if (voiceChatManager != null) return;
        if (gameId == null || gameId.isEmpty()) return;
        if (FirebaseHelper.uid() == null) return;
        if (players.isEmpty()) return;
        if (isFinishing() || isDestroyed()) return;
        try {
            voiceChatManager = new GameVoiceChatManager(
                    this,
                    gameId,
                    FirebaseHelper.uid(),
                    players,
                    new GameVoiceChatManager.Listener() {
                        @Override
                        public void onLocalMicChanged(boolean enabled) {
                            // Stored before the UI post, so toggleVoiceMic and later renders see
                            // the new state even if the activity is finishing.
                            localMicEnabled = enabled;
                            // Every listener callback touches views only through runOnUiThread and
                            // re-checks that the activity is still alive when the posted work
                            // runs.
                            runOnUiThread(() -> {
                                if (isFinishing() || isDestroyed()) return;
                                try { renderVoiceToggle(); } catch (Throwable ignored) { }
                                try { renderLocalMicSlot(); } catch (Throwable ignored) { }
                            });
                        }

                        @Override
                        public void onParticipantChanged(VoiceParticipantState state) {
                            runOnUiThread(() -> {
                                if (isFinishing() || isDestroyed()) return;
                                try { applyVoiceState(state); } catch (Throwable ignored) { }
                            });
                        }

                        @Override
                        public void onVoiceError(String message) {
                            runOnUiThread(() -> {
                                if (isFinishing() || isDestroyed()) return;
                                try { Toast.makeText(GameActivity.this, message, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
                            });
                        }
                    }
            );
            // If construction or start throws, the field is reset to null, so the next mic tap
            // tries again from scratch.
            voiceChatManager.start();
        } catch (Throwable t) {
            voiceChatManager = null;
        }
    }

    /**
     * Redraws only the local player's chip, and keeps it tappable as the mic toggle.
     */
    private void renderLocalMicSlot() {
        if (myPlayerIdx < 0 || myPlayerIdx >= players.size()) return;
        int slotId = slotForPlayer(players.size(), myPlayerIdx);
        if (slotId < 0) return;
        FrameLayout frame = slotMicFrame[slotId];
        ImageView icon = slotMicIcon[slotId];
        if (frame == null || icon == null) return;
        frame.setVisibility(View.VISIBLE);
        frame.setAlpha(1f);
        icon.setImageResource(localMicEnabled ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
        icon.setColorFilter(localMicEnabled ? 0xFF26FF8A : 0xFF7A8095);
        frame.setClickable(true);
        frame.setFocusable(true);
        frame.setOnClickListener(v -> {
            pressFeedback(v);
            toggleVoiceMic();
        });

        // Cancelling first and resetting the scale to 1 keeps repeated taps from starting the
        // pulse at an already enlarged size.
        frame.animate().cancel();
        frame.setScaleX(1f);
        frame.setScaleY(1f);
        frame.animate()
                .scaleX(1.18f).scaleY(1.18f)
                .setDuration(160)
                .withEndAction(() -> frame.animate().scaleX(1f).scaleY(1f).setDuration(160).start())
                .start();
    }

    /**
     * Remote humans start with the mic-off icon until a voice state for them arrives. Only the
     * local player's chip gets a click listener, and bot chips are dimmed and inert.
     */
    private void showMicChipsForAllHumans() {
        int total = players.size();
        for (int i = 0; i < total; i++) {
            Player p = players.get(i);
            if (p == null) continue;
            int slotId = slotForPlayer(total, i);
            if (slotId < 0) continue;
            FrameLayout frame = slotMicFrame[slotId];
            ImageView icon = slotMicIcon[slotId];
            if (frame == null || icon == null) continue;
            frame.setVisibility(View.VISIBLE);
            boolean isMe = (i == myPlayerIdx);
            boolean micOn = isMe && localMicEnabled;
            icon.setImageResource(micOn ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
            if (p.isBot) {
                icon.setColorFilter(0xFF7A8095);
                frame.setAlpha(0.55f);
                frame.setClickable(false);
                frame.setOnClickListener(null);
            } else {
                icon.setColorFilter(micOn ? 0xFF26FF8A : 0xFF7A8095);
                frame.setAlpha(1f);
                if (isMe) {
                    frame.setClickable(true);
                    frame.setFocusable(true);
                    frame.setOnClickListener(v -> {
                        pressFeedback(v);
                        toggleVoiceMic();
                    });
                } else {
                    frame.setClickable(false);
                    frame.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * States whose uid matches no player in the roster are ignored.
     */
    private void applyVoiceState(VoiceParticipantState state) {
        int playerIdx = -1;
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            if (p != null && state.uid != null && state.uid.equals(p.uid)) {
                playerIdx = i;
                break;
            }
        }
        if (playerIdx < 0 || playerIdx >= players.size()) return;

        Player p = players.get(playerIdx);
        int slotId = slotForPlayer(players.size(), playerIdx);
        if (slotId < 0) return;
        FrameLayout frame = slotMicFrame[slotId];
        ImageView icon = slotMicIcon[slotId];
        View speaking = slotMicSpeaking[slotId];
        if (frame == null || icon == null) return;

        // A spectator's state hides that slot's chip entirely.
        if (state.spectator) {
            frame.setVisibility(View.GONE);
            return;
        }

        frame.setVisibility(View.VISIBLE);
        // Bots always show the mic off, whatever the incoming state says.
        if (p != null && p.isBot) {
            icon.setImageResource(R.drawable.ic_mic_off);
            icon.setColorFilter(0xFF7A8095);
            frame.setAlpha(0.55f);
            if (speaking != null) speaking.setVisibility(View.GONE);
            return;
        }

        icon.setImageResource(state.micEnabled ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
        icon.setColorFilter(state.micEnabled ? 0xFF26FF8A : 0xFF7A8095);
        frame.setAlpha(1f);

        if (speaking != null) {
            speaking.setVisibility(state.speaking ? View.VISIBLE : View.GONE);
            // Each speaking update replays one short pulse of the chip and the icon. It does not
            // loop.
            if (state.speaking) {
                frame.animate().cancel();
                frame.setScaleX(1f);
                frame.setScaleY(1f);
                frame.animate()
                        .scaleX(1.22f).scaleY(1.22f)
                        .setDuration(180)
                        .withEndAction(() -> frame.animate().scaleX(1f).scaleY(1f).setDuration(180).start())
                        .start();

                icon.setAlpha(1f);
                icon.animate()
                        .alpha(0.55f)
                        .setDuration(180)
                        .withEndAction(() -> icon.animate().alpha(1f).setDuration(180).start())
                        .start();
            }
        }
    }

    private void resetVoiceStates() {
        for (int i = 0; i < 6; i++) {
            if (slotMicSpeaking[i] != null) slotMicSpeaking[i].setVisibility(View.GONE);
            if (slotMicFrame[i] != null) slotMicFrame[i].setVisibility(View.GONE);
        }
    }

    /**
     * Releases the manager, then clears every slot's chip and speaking marker and redraws the
     * toggle. The next maybeStartVoiceChat therefore starts clean.
     */
    private void releaseVoiceChat() {
        if (voiceChatManager != null) {
            voiceChatManager.release();
            voiceChatManager = null;
        }
        localMicEnabled = false;
        resetVoiceStates();
        renderVoiceToggle();
    }

    private void loadCoinsHeader() {
        if (FirebaseHelper.uid() == null) return;
        FirebaseHelper.currentUser().child("coins").get().addOnCompleteListener(t -> {
            if (isFinishing() || isDestroyed()) return;
            if (t.isSuccessful() && t.getResult() != null) {
                Long c = t.getResult().getValue(Long.class);
                // A missing coins value is shown as 0. A failed read leaves both labels unchanged.
                String coinsText = String.valueOf(c == null ? 0L : c);
                if (tvCoinsHeader != null) tvCoinsHeader.setText(coinsText);
                if (tvQuickSettingsCoins != null) tvQuickSettingsCoins.setText(coinsText);
            }
        });
    }

    /**
     * A null root records only the null view and leaves the other arrays for that index as they
     * were.
     */
    private void bindSlot(int idx, int rootId) {
        View root = findViewById(rootId);
        slotViews[idx] = root;
        if (root == null) return;
        slotRings[idx] = root.findViewById(R.id.playerRing);
        slotAvatars[idx] = root.findViewById(R.id.ivAvatar);
        slotNames[idx] = root.findViewById(R.id.tvName);
        slotScores[idx] = root.findViewById(R.id.tvScore);
        slotRolledBadge[idx] = root.findViewById(R.id.tvRolledBadge);
        slotChances[idx] = root.findViewById(R.id.llChances);
        slotStatusFrame[idx] = root.findViewById(R.id.flStatusIcon);
        slotStatusIcon[idx] = root.findViewById(R.id.ivStatusIcon);
        slotMicFrame[idx] = root.findViewById(R.id.flMicState);
        slotMicIcon[idx] = root.findViewById(R.id.ivMicState);
        slotMicSpeaking[idx] = root.findViewById(R.id.vMicSpeaking);
        slotCountdown[idx] = root.findViewById(R.id.tvCountdown);
        slotChatBubble[idx] = root.findViewById(R.id.tvChatBubble);
        slotTurnArrow[idx] = root.findViewById(R.id.ivTurnArrow);
        if (slotRings[idx] != null) slotRings[idx].setActive(false);
        if (slotStatusFrame[idx] != null) slotStatusFrame[idx].setVisibility(View.GONE);
        if (slotMicFrame[idx] != null) slotMicFrame[idx].setVisibility(View.GONE);
        if (slotMicSpeaking[idx] != null) slotMicSpeaking[idx].setVisibility(View.GONE);
        if (slotCountdown[idx] != null) slotCountdown[idx].setVisibility(View.INVISIBLE);
        if (slotChatBubble[idx] != null) slotChatBubble[idx].setVisibility(View.INVISIBLE);
        if (slotTurnArrow[idx] != null) {
            slotTurnArrow[idx].clearAnimation();
            slotTurnArrow[idx].setVisibility(View.INVISIBLE);
        }
        // INVISIBLE rather than GONE, so empty seats keep their layout space.
        root.setVisibility(View.INVISIBLE);
    }

    /**
     * A null or unrecognised type falls back to "1 VS 1".
     */
    private String prettyType(String t) {
        if (t == null) return "1 VS 1";
        switch (t) {
            case "1v2":
                return "1 VS 2";
            case "1v3":
                return "1 VS 3";
            case "1v4":
                return "1 VS 4";
            default:
                return "1 VS 1";
        }
    }

    /**
     * Maps the number of players to the slot ids (0..5) they occupy, in seating order. The first
     * entry is the local player's seat: slot 5 for one to three players, slot 0 for four or five.
     * For 1..5 players the array length equals the count. Any other count, including six, falls
     * back to the single seat {5}.
     */
    private int[] seatOrderFor(int total) {
        switch (total) {
            case 5:
                return new int[]{0, 1, 2, 3, 4};
            case 4:
                return new int[]{0, 1, 3, 4};
            case 3:
                return new int[]{5, 1, 3};
            case 2:
                return new int[]{5, 2};
            default:
                return new int[]{5};
        }
    }

    // Seats are rotated so that the local player always takes the first seat of the order.
    private int slotForPlayer(int total, int playerIdx) {
        // Returns -1 for any index outside the roster, so every caller must check it before
        // indexing the slot arrays.
        if (total <= 0 || playerIdx < 0 || playerIdx >= total) return -1;
        int[] order = seatOrderFor(total);
        // Guards the fallback order: with six or more players only index 0 can map to a seat.
        // Everyone else gets -1 and is not drawn.
        if (playerIdx >= order.length) return -1;
        // With no local player (myPlayerIdx of -1), player 0 anchors the rotation.
        int anchorIdx = (myPlayerIdx >= 0 && myPlayerIdx < total) ? myPlayerIdx : 0;
        // Adding total keeps the result non-negative. Example: total 3, myPlayerIdx 2, playerIdx 0
        // gives (0-2+3)%3 = 1, so order[1] = slot 1. Player 2 itself gets relative 0, which is
        // slot 5.
        int relativeIdx = (playerIdx - anchorIdx + total) % total;
        if (relativeIdx < 0 || relativeIdx >= order.length) return -1;
        return order[relativeIdx];
    }

    private void setupGameSettingsBubble() {
        if (fabGameSettings == null) return;
        fabTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Posted so the button and its parent have been measured before snapping to an edge.
        fabGameSettings.post(() -> {
            View parent = (View) fabGameSettings.getParent();
            if (parent == null) return;
            snapFabToNearestEdge(fabGameSettings, parent, false);
            setFabHandleExpanded(false, false);
            startFabHandlePulse();
        });
        fabGameSettings.setOnTouchListener((v, event) -> {
            View parent = (View) v.getParent();
            if (parent == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A pending auto-collapse is cancelled while the finger is down.
                    handler.removeCallbacks(fabHandleCollapseRunnable);
                    fabDownRawX = event.getRawX();
                    fabDownRawY = event.getRawY();
                    fabStartX = v.getX();
                    fabStartY = v.getY();
                    fabDragging = false;
                    // Consuming ACTION_DOWN is required to receive the following MOVE and UP
                    // events.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - fabDownRawX;
                    float dy = event.getRawY() - fabDownRawY;
                    // Movement within the system touch slop still counts as a tap. Once past it,
                    // the gesture stays a drag until release.
                    if (!fabDragging && (Math.abs(dx) > fabTouchSlop || Math.abs(dy) > fabTouchSlop)) {
                        fabDragging = true;
                    }
                    if (fabDragging) {
                        float reveal = dp(34);
                        // At least 34dp of the button stays on screen at either side edge.
                        float minX = -v.getWidth() + reveal;
                        float maxX = parent.getWidth() - reveal;
                        float minY = dp(92);
                        float bottomSafe = (bottomBar != null ? bottomBar.getHeight() : 0) + dp(24);
                        // Keeps maxY no lower than minY, so on a short parent the button pins at
                        // 92dp from the top instead of getting an inverted range.
                        float maxY = Math.max(minY, parent.getHeight() - v.getHeight() - bottomSafe);
                        v.setX(Math.max(minX, Math.min(maxX, fabStartX + dx)));
                        v.setY(Math.max(minY, Math.min(maxY, fabStartY + dy)));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (fabDragging) {
                        snapFabToNearestEdge(v, parent, true);
                        setFabHandleExpanded(false, true);
                    } else {
                        pressFeedback(v);
                        // The first tap only expands the handle. A tap while expanded opens the
                        // quick settings dialog and then schedules an auto-collapse.
                        if (!fabHandleExpanded) {
                            setFabHandleExpanded(true, true);
                        } else {
                            showQuickSettingsDialog();
                            scheduleFabHandleCollapse();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag still snaps to an edge but, unlike ACTION_UP, leaves the
                    // expanded state alone.
                    if (fabDragging) {
                        snapFabToNearestEdge(v, parent, true);
                    }
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * Loops forever through its own end action: 900 ms up to 106%, then 900 ms back. It stops once
     * the activity is finishing or destroyed.
     */
    private void startFabHandlePulse() {
        if (fabGameSettings == null) return;
        fabGameSettings.animate().cancel();
        fabGameSettings.animate()
                .scaleX(1.06f).scaleY(1.06f)
                .setDuration(900)
                .withEndAction(() -> {
                    if (fabGameSettings == null || isFinishing() || isDestroyed()) return;
                    fabGameSettings.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(900)
                            .withEndAction(this::startFabHandlePulse)
                            .start();
                })
                .start();
    }

    /**
     * Removing first keeps at most one collapse pending, so each call restarts the 2200 ms wait.
     */
    private void scheduleFabHandleCollapse() {
        handler.removeCallbacks(fabHandleCollapseRunnable);
        handler.postDelayed(fabHandleCollapseRunnable, 2200);
    }
}
