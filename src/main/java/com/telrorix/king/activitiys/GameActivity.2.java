package com.telrorix.king.activitiys;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameTutorialOverlay;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.SoundManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Match screen for both players and spectators. In spectator mode it mirrors the active-game node
 * from Firebase. It renders scores, chances, turn and last roll, and offers only an exit action.
 */
public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {

    private TextView tvTitle, tvEntryFeeAmt, tvYourTurn, tvRollFloat;
    private TextView tvGameCode;
    private ImageView ivDice;
    private View btnRoll, btnBank;
    private TextView tvTurnScoreChip;
    private View btnRules, btnViewRanking;
    private View vRankingScrim;
    private View cardRankingSheet;
    private LinearLayout llScoreLog;
    private View bottomBar;
    private TextView tvCoinsHeader;
    private View fabGameSettings;
    private ImageView ivFabGameSettings;
    private TextView tvFabGameSettingsLabel;
    private View btnSoundToggle;
    private ImageView ivSoundToggle;
    private View btnVoiceToggle;
    private ImageView ivVoiceToggle;
    private TextView tvQuickSettingsCode;
    private TextView tvQuickSettingsEntry;
    private TextView btnQuickChat;
    private TextView btnQuickGift;
    private TextView tvLiveEventBanner;
    private View vSocialScrim;
    private View cardChatSheet;
    private View cardGiftSheet;
    private ScrollView svChatMessages;
    private LinearLayout llChatMessages;
    private LinearLayout llQuickReplies;
    private EditText etChatMessage;
    private View btnSendChat;
    private LinearLayout llGiftTargets;
    private LinearLayout llGiftAmounts;
    private TextView tvGiftHint;
    private TextView tvGiftSelectedMeta;
    private View btnSendGift;
    private FrameLayout flGiftFxLayer;

    private final LinearLayout[] rows = new LinearLayout[5];
    private final ImageView[] rowAvatars = new ImageView[5];
    private final TextView[] rowRolled = new TextView[5];
    private final TextView[] rowTotals = new TextView[5];
    private final TextView[] rowRanks = new TextView[5];

    private String matchType, gameId, playMode = "classic";
    /**
     * myPlayerIdx is -1 while the local user holds no seat.
     */
    private int entryFee, prize, myPlayerIdx = -1;
    private boolean freePlay;

    private String liveGameCode = "";
    private boolean spectatorMode = false;
    private boolean spectatorAutoCloseScheduled = false;
    /**
     * -1 means no roll has been seen yet.
     */
    private long spectatorLastRollSeq = -1L;
    private ValueEventListener spectatorGameListener;

    private final List<Player> players = new ArrayList<>();
    private int currentTurn = -1;

    /**
     * Bound to the main looper so delayed finish runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void bindViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvEntryFeeAmt = findViewById(R.id.tvEntryFeeAmt);
        tvYourTurn = findViewById(R.id.tvYourTurn);
        ivDice = findViewById(R.id.ivDice);
        tvRollFloat = findViewById(R.id.tvRollFloat);
        btnRoll = findViewById(R.id.btnRollDice);
        btnBank = findViewById(R.id.btnBank);
        tvTurnScoreChip = findViewById(R.id.tvTurnScoreChip);
        btnRules = findViewById(R.id.btnRules);
        btnViewRanking = findViewById(R.id.btnViewRanking);
        vRankingScrim = findViewById(R.id.vRankingScrim);
        cardRankingSheet = findViewById(R.id.cardRankingSheet);
        llScoreLog = findViewById(R.id.llScoreLog);
        bottomBar = findViewById(R.id.bottomBar);
        tvCoinsHeader = findViewById(R.id.tvGameCoins);
        tvGameCode = findViewById(R.id.tvGameCode);
        btnSoundToggle = findViewById(R.id.btnGameSoundToggle);
        ivSoundToggle = findViewById(R.id.ivGameSoundToggle);
        btnVoiceToggle = findViewById(R.id.btnGameVoiceToggle);
        ivVoiceToggle = findViewById(R.id.ivGameVoiceToggle);
        fabGameSettings = findViewById(R.id.fabGameSettings);
        ivFabGameSettings = findViewById(R.id.ivFabGameSettings);
        tvFabGameSettingsLabel = findViewById(R.id.tvFabGameSettingsLabel);
        btnQuickChat = findViewById(R.id.btnQuickGift);
        btnQuickGift = findViewById(R.id.btnToggleSocial);
        tvLiveEventBanner = findViewById(R.id.tvLiveEventBanner);
        vSocialScrim = findViewById(R.id.vSocialScrim);
        cardChatSheet = findViewById(R.id.cardChatSheet);
        cardGiftSheet = findViewById(R.id.cardGiftSheet);
        svChatMessages = findViewById(R.id.svChatMessages);
        llChatMessages = findViewById(R.id.llChatMessages);
        llQuickReplies = findViewById(R.id.llQuickReplies);
        etChatMessage = findViewById(R.id.etChatMessage);
        btnSendChat = findViewById(R.id.btnSendChat);
        llGiftTargets = findViewById(R.id.llGiftTargets);
        llGiftAmounts = findViewById(R.id.llGiftAmounts);
        tvGiftHint = findViewById(R.id.tvGiftHint);
        tvGiftSelectedMeta = findViewById(R.id.tvGiftSelectedMeta);
        btnSendGift = findViewById(R.id.btnSendGift);
        flGiftFxLayer = findViewById(R.id.flGiftFxLayer);

        bindSlot(0, R.id.slotBot1);
        bindSlot(1, R.id.slotTop1);
        bindSlot(2, R.id.slotTop2);
        bindSlot(3, R.id.slotTop3);
        bindSlot(4, R.id.slotBot3);
        bindSlot(5, R.id.slotBot2);

        rows[0] = findViewById(R.id.rowYou);
        rows[1] = findViewById(R.id.rowBot1);
        rows[2] = findViewById(R.id.rowBot2);
        rows[3] = findViewById(R.id.rowBot3);
        rows[4] = findViewById(R.id.rowBot4);
        rowAvatars[0] = findViewById(R.id.ivRowYou);
        rowAvatars[1] = findViewById(R.id.ivRowBot1);
        rowAvatars[2] = findViewById(R.id.ivRowBot2);
        rowAvatars[3] = findViewById(R.id.ivRowBot3);
        rowAvatars[4] = findViewById(R.id.ivRowBot4);
        rowRolled[0] = findViewById(R.id.tvYouRolled);
        rowRolled[1] = findViewById(R.id.tvBot1Rolled);
        rowRolled[2] = findViewById(R.id.tvBot2Rolled);
        rowRolled[3] = findViewById(R.id.tvBot3Rolled);
        rowRolled[4] = findViewById(R.id.tvBot4Rolled);
        rowTotals[0] = findViewById(R.id.tvYouTotal);
        rowTotals[1] = findViewById(R.id.tvBot1Total);
        rowTotals[2] = findViewById(R.id.tvBot2Total);
        rowTotals[3] = findViewById(R.id.tvBot3Total);
        rowTotals[4] = findViewById(R.id.tvBot4Total);
        rowRanks[0] = findViewById(R.id.tvRankYou);
        rowRanks[1] = findViewById(R.id.tvRankBot1);
        rowRanks[2] = findViewById(R.id.tvRankBot2);
        rowRanks[3] = findViewById(R.id.tvRankBot3);
        rowRanks[4] = findViewById(R.id.tvRankBot4);

        renderHeaderMeta();

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            // Spectators leave directly. Players get a confirmation first.
            if (spectatorMode) {
                finish();
            } else {
                confirmExit();
            }
        });

        if (btnRules != null) {
            btnRules.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);

                android.content.Intent i = new android.content.Intent(this, HowToPlayActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            });
        }

        // Tutorial replay button
        View btnTutorialReplay = findViewById(R.id.btnTutorialReplay);
        if (btnTutorialReplay != null) {
            btnTutorialReplay.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);
                // The tutorial is never shown to spectators. Any failure building the overlay is
                // swallowed so the match screen stays open.
                if (spectatorMode) return;
                View rootView = findViewById(R.id.rootGame);
                if (rootView == null) return;
                try {
                    GameTutorialOverlay tut = new GameTutorialOverlay(this, rootView);
                    tut.forceShow(isHoldRollMode());
                } catch (Throwable ignored) {}
            });
        }

        if (btnRoll != null) {
            btnRoll.setOnClickListener(v -> {
                pressFeedback(v);
                onUserRoll();
            });
        }
        if (btnBank != null) {
            btnBank.setOnClickListener(v -> {
                pressFeedback(v);
                onUserBank();
            });
        }
        if (btnViewRanking != null) {
            btnViewRanking.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);
                showRankingSheet(true);
            });
        }
        View btnCloseRanking = findViewById(R.id.btnCloseRanking);
        if (btnCloseRanking != null) {
            btnCloseRanking.setOnClickListener(v -> {
                SoundManager.get(this).play("cancel");
                showRankingSheet(false);
            });
        }
        if (vRankingScrim != null) {
            vRankingScrim.setOnClickListener(v -> showRankingSheet(false));
        }
        if (btnSoundToggle != null) {
            renderSoundToggle();
            btnSoundToggle.setOnClickListener(v -> {
                pressFeedback(v);
                SoundManager sm = SoundManager.get(this);
                // Effects and music are switched together, driven by the effects state. If the two
                // had drifted apart, the effects state decides.
                boolean nowOn = !sm.isSfxEnabled();
                sm.setSfxEnabled(nowOn);
                sm.setBgmEnabled(nowOn);
                if (nowOn) {
                    sm.startBgm();
                    // The click plays only after enabling, so it is heard when turning sound on.
                    // Turning sound off stays silent.
                    sm.play("click");
                } else {
                    sm.stopBgm();
                }
                renderSoundToggle();
            });
        }
        if (btnVoiceToggle != null) {
            renderVoiceToggle();
            btnVoiceToggle.setOnClickListener(v -> {
                pressFeedback(v);
                toggleVoiceMic();
            });
        }

        // Social sheet ids: 0 = none, 1 = chat
        if (btnQuickChat != null) {
            btnQuickChat.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);
                showSocialSheet(1);
            });
        }
        if (btnQuickGift != null) {
            btnQuickGift.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);
                openGiftSheet(-1);
            });
        }
        View btnCloseChat = findViewById(R.id.btnCloseChat);
        if (btnCloseChat != null) {
            btnCloseChat.setOnClickListener(v -> showSocialSheet(0));
        }
        View btnCloseGift = findViewById(R.id.btnCloseGift);
        if (btnCloseGift != null) {
            btnCloseGift.setOnClickListener(v -> showSocialSheet(0));
        }
        if (vSocialScrim != null) {
            vSocialScrim.setOnClickListener(v -> showSocialSheet(0));
        }
        if (btnSendChat != null) {
            btnSendChat.setOnClickListener(v -> {
                pressFeedback(v);
                sendLiveChatFromInput();
            });
            // Send starts disabled and is enabled by the watcher below once the input has text.
            btnSendChat.setEnabled(false);
            btnSendChat.setAlpha(0.55f);
        }
        if (btnSendGift != null) {
            btnSendGift.setOnClickListener(v -> {
                pressFeedback(v);
                sendSelectedGift();
            });
        }
        if (etChatMessage != null) {
            etChatMessage.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Whitespace-only input counts as empty.
                    boolean hasText = s != null && !TextUtils.isEmpty(s.toString().trim());
                    if (btnSendChat != null) {
                        btnSendChat.setEnabled(hasText);
                        btnSendChat.setAlpha(hasText ? 1f : 0.55f);
                    }
                }
            });
            etChatMessage.setOnEditorActionListener((v, actionId, event) -> {
                // The keyboard's send action sends too. Returning true consumes it so the IME does
                // not act on it further.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendLiveChatFromInput();
                    return true;
                }
                return false;
            });
        }

        renderQuickReplies();
        renderGiftPresets();
        showChatEmptyState();
        updateChatActionLabel();
        updateGiftSelectionText();

        setupGameSettingsBubble();
        updateQuickSettingsDialog();
    }

    private void renderHeaderMeta() {
        if (tvEntryFeeAmt != null) tvEntryFeeAmt.setText(freePlay ? "FREE" : String.valueOf(entryFee));
        if (tvTitle != null) tvTitle.setText(prettyType(matchType));
        if (tvQuickSettingsEntry != null) tvQuickSettingsEntry.setText(freePlay ? "FREE" : entryFee + " coins");
        updateGameCodeText();
    }

    private void updateGameCodeText() {
        if (tvGameCode != null) {
            tvGameCode.setVisibility(View.VISIBLE);
            // An empty code shows "CODE PENDING" until a snapshot supplies one.
            tvGameCode.setText(TextUtils.isEmpty(liveGameCode) ? "CODE PENDING" : "CODE " + liveGameCode);
        }
        if (tvQuickSettingsCode != null) {
            tvQuickSettingsCode.setText(!TextUtils.isEmpty(liveGameCode) ? "CODE " + liveGameCode : "CODE PENDING");
        }
    }

    /**
     * This must run after bindViews, because it replaces the roll listener set there with an exit
     * action. The button is re-enabled because a spectator's roll button may otherwise stay in a
     * disabled turn state.
     */
    private void setupSpectatorModeUi() {
        if (btnQuickChat != null) btnQuickChat.setVisibility(View.GONE);
        if (btnQuickGift != null) btnQuickGift.setVisibility(View.GONE);
        if (btnViewRanking != null) btnViewRanking.setVisibility(View.GONE);
        if (btnRoll instanceof TextView) {
            ((TextView) btnRoll).setText("👋  EXIT WATCH");
        }
        if (btnRoll != null) {
            btnRoll.setEnabled(true);
            btnRoll.setAlpha(1f);
            btnRoll.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);
                finish();
            });
        }
        if (tvYourTurn != null) tvYourTurn.setText("👀 Spectating live");
    }

    private void hydrateGameMetaFromSnapshot(DataSnapshot snap) {
        if (snap == null) return;
        String liveType = snap.child("matchType").getValue(String.class);
        Integer liveEntry = snap.child("entryFee").getValue(Integer.class);
        Integer livePrize = snap.child("prize").getValue(Integer.class);
        Boolean liveFree = snap.child("freePlay").getValue(Boolean.class);
        String code = snap.child("gameCode").getValue(String.class);
        // Only fields present in the snapshot overwrite the current values; absent ones keep what
        // was already set.
        if (!TextUtils.isEmpty(liveType)) matchType = liveType;
        if (liveEntry != null) entryFee = liveEntry;
        if (livePrize != null) prize = livePrize;
        if (liveFree != null) freePlay = liveFree;
        if (!TextUtils.isEmpty(code)) liveGameCode = code;
        String livePM = snap.child("playMode").getValue(String.class);
        // Hold-roll controls are refreshed only when a play mode is present, and its value passes
        // through the sanitizer before use.
        if (!TextUtils.isEmpty(livePM)) {
            playMode = Constants.sanitizePlayMode(livePM);
            refreshHoldRollVisibility();
        }
        renderHeaderMeta();
    }

    private void attachSpectatorListener() {
        // Without a game id there is no node to listen to, so the screen closes instead of waiting
        // forever.
        if (gameId == null || gameId.isEmpty()) {
            Toast.makeText(this, "Game missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        spectatorGameListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snap) {
                if (isFinishing() || isDestroyed()) return;
                // The node disappearing means the game was removed, which is treated the same as
                // the match ending.
                if (!snap.exists()) {
                    finishSpectatorMode("Game khatam ho gaya");
                    return;
                }
                renderSpectatorSnapshot(snap);
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {
                if (!isFinishing()) Toast.makeText(GameActivity.this, "Live spectator sync failed", Toast.LENGTH_SHORT).show();
            }
        };
        // addValueEventListener delivers the current value immediately and then every later
        // change, on the main thread.
        FirebaseHelper.activeGames().child(gameId).addValueEventListener(spectatorGameListener);
    }

    private void renderSpectatorSnapshot(@NonNull DataSnapshot snap) {
        // Meta is applied first so header text and play mode match this snapshot before rows are
        // drawn.
        hydrateGameMetaFromSnapshot(snap);
        // Players are rebuilt from scratch on each snapshot. Their order follows the children of
        // the "players" node, which is the index that currentTurn, chancesLeft and winnerIdx refer
        // to.
        players.clear();
        for (DataSnapshot ds : snap.child("players").getChildren()) {
            String uid = ds.child("uid").getValue(String.class);
            String name = ds.child("name").getValue(String.class);
            String photo = ds.child("photoUrl").getValue(String.class);
            Boolean bot = ds.child("isBot").getValue(Boolean.class);
            Long score = ds.child("score").getValue(Long.class);
            // players.size() equals the loop index here, so fallback ids stay distinct per seat,
            // e.g. "spectator_2" for the third entry.
            Player p = new Player(uid == null || uid.isEmpty() ? "spectator_" + players.size() : uid,
                    name == null || name.isEmpty() ? "Player" : name,
                    photo == null ? "" : photo,
                    Boolean.TRUE.equals(bot));
            // A missing score counts as 0.
            p.score = score == null ? 0 : score.intValue();
            players.add(p);
        }
        // A spectator has no seat, so -1 keeps every row from being styled as the local player's.
        myPlayerIdx = -1;
        Long turnIdx = snap.child("currentTurn").getValue(Long.class);
        // A missing currentTurn becomes -1, meaning no one is highlighted.
        currentTurn = turnIdx != null ? turnIdx.intValue() : -1;
        bindPlayersToSlots();
        renderSpectatorChances(snap);
        refreshTurnLabel();
        applyTurnVisuals();
        renderSpectatorLastRoll(snap);
        reorderRowsByRank();
        String status = snap.child("status").getValue(String.class);
        // Only the exact status "FINISHED" ends watching. An absent or out-of-range winnerIdx
        // falls back to the label "Winner".
        if ("FINISHED".equals(status)) {
            Long winnerIdx = snap.child("winnerIdx").getValue(Long.class);
            String winnerName = "Winner";
            if (winnerIdx != null) {
                int idx = winnerIdx.intValue();
                if (idx >= 0 && idx < players.size()) winnerName = safeName(players.get(idx).name);
            }
            if (tvYourTurn != null) tvYourTurn.setText("🏁 Match finished • Winner: " + winnerName);
            finishSpectatorMode("Match khatam ho gaya");
        }
    }

    private void renderSpectatorChances(@NonNull DataSnapshot snap) {
        DataSnapshot chancesSnap = snap.child("chancesLeft");
        for (int i = 0; i < players.size(); i++) {
            int slotId = slotForPlayer(players.size(), i);
            // A negative slot means that index has no place on the board for this player count, so
            // it is skipped.
            if (slotId < 0) continue;
            Long c = chancesSnap.child(String.valueOf(i)).getValue(Long.class);
            // chancesLeft is keyed by player index as a string ("0", "1", ...). A missing entry
            // shows 3 dots.
            renderChanceDots(slotId, c == null ? 3 : c.intValue());
        }
    }

    private void renderSpectatorLastRoll(@Nullable DataSnapshot snap) {
        if (snap == null) return;
        DataSnapshot rollSnap = snap.child("lastRoll");
        Long seq = rollSnap.child("seq").getValue(Long.class);
        Long value = rollSnap.child("value").getValue(Long.class);
        Long playerIdxL = rollSnap.child("playerIdx").getValue(Long.class);
        if (seq == null || value == null || playerIdxL == null) return;
        // The value listener fires on every change to the game node, not just on rolls. Comparing
        // seq keeps a roll from re-animating or replaying its sound when only scores or the turn
        // changed. The first snapshot always replays whatever roll it carries, because the stored
        // seq starts at -1.
        if (spectatorLastRollSeq == seq.longValue()) return;
        spectatorLastRollSeq = seq.longValue();
        // Clamp into the die range so the animation always has a face, e.g. 0 shows as 1 and 9
        // shows as 6.
        int rolled = Math.max(1, Math.min(6, value.intValue()));
        int playerIdx = playerIdxL.intValue();
        int slotId = slotForPlayer(players.size(), playerIdx);
        if (slotId < 0) return;
        SoundManager.get(this).play("dice_low");
        // The callback runs after the animation ends, so the activity may already be finishing by
        // then. Hence the check before touching views.
        animateDiceRollingSmooth(rolled, () -> {
            if (isFinishing() || isDestroyed()) return;
            showRolledBadge(slotId, rolled);
            floatRolledNumber(rolled);
        });
        // The badge goes to the slot, but row text is indexed by player index. That is why the
        // index is bounds-checked against players first.
        if (playerIdx >= 0 && playerIdx < players.size() && rowRolled[playerIdx] != null) {
            rowRolled[playerIdx].setText(truncateName(players.get(playerIdx).name) + " — Rolled: " + rolled);
        }
    }

    private void finishSpectatorMode(@Nullable String message) {
        // FINISHED snapshots and the node's removal can each arrive more than once. This flag
        // makes sure finish is scheduled only a single time.
        if (spectatorAutoCloseScheduled) return;
        spectatorAutoCloseScheduled = true;
        if (!TextUtils.isEmpty(message)) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // The 1.5 s delay leaves the toast and the winner line visible before the screen closes.
        handler.postDelayed(this::finish, 1500);
    }

}
