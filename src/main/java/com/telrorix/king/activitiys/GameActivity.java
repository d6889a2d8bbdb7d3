package com.telrorix.king.activitiys;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameTutorialOverlay;
import com.telrorix.king.utils.GameVoiceChatManager;
import com.telrorix.king.utils.LiveGameManager;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.views.PlayerSlotView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Multiplayer gameplay via LiveSyncEngine. */
public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {
    private static final int MAX_PLAYERS = 5;
    private static final int REQ_RECORD_AUDIO = 4106;

    private int targetScore = 100;
    private String playMode = "classic";
    private String liveGameCode = "";
    private boolean spectatorAutoCloseScheduled = false;
    // Hold & Roll — player-local turn total.
    private int localTurnScore = 0;
    /**
     * When true, this holds the turn while the player chooses to bank or roll on.
     */
    private boolean awaitingBankDecision = false;
    private View cardRankingSheet, vRankingScrim;
    private View btnViewRanking;

    // FAB drag state.
    private float fabDownRawX, fabDownRawY, fabStartX, fabStartY;
    private boolean fabHandleExpanded = false;
    /**
     * This runnable is stored once so the same instance can be posted and later removed from the
     * handler.
     */
    private final Runnable fabHandleCollapseRunnable = () -> setFabHandleExpanded(false, true);
    private boolean fabDragging = false;
    private int fabTouchSlop = 0;
    /**
     * A value of -1 means no roll sequence has been seen yet, so the first one received counts as
     * new.
     */
    private long spectatorLastRollSeq = -1L;

    /**
     * Slot ids are not in screen order: bottom-left is 0 and bottom-center is 5. Every slot array
     * below is indexed by these ids, so SLOT_COUNT must stay at the highest id plus one.
     */
    private static final int SLOT_TOP_LEFT     = 1;
    private static final int SLOT_TOP_CENTER   = 2;
    private static final int SLOT_TOP_RIGHT    = 3;
    private static final int SLOT_BOTTOM_LEFT  = 0;
    private static final int SLOT_BOTTOM_RIGHT = 4;
    private static final int SLOT_BOTTOM_CENTER= 5;
    private static final int SLOT_COUNT = 6;
    private final View[]            slotViews        = new View[SLOT_COUNT];
    private final PlayerSlotView[]  slotRings        = new PlayerSlotView[SLOT_COUNT];
    private final ImageView[]       slotAvatars      = new ImageView[SLOT_COUNT];
    private final TextView[]        slotNames        = new TextView[SLOT_COUNT];
    private final TextView[]        slotScores       = new TextView[SLOT_COUNT];
    private final TextView[]        slotRolledBadge  = new TextView[SLOT_COUNT];
    private final LinearLayout[]    slotChances      = new LinearLayout[SLOT_COUNT];
    private final FrameLayout[]     slotStatusFrame  = new FrameLayout[SLOT_COUNT];
    private final ImageView[]       slotStatusIcon   = new ImageView[SLOT_COUNT];
    private final FrameLayout[]     slotMicFrame     = new FrameLayout[SLOT_COUNT];
    private final ImageView[]       slotMicIcon      = new ImageView[SLOT_COUNT];
    private final View[]            slotMicSpeaking  = new View[SLOT_COUNT];
    private final TextView[]        slotCountdown    = new TextView[SLOT_COUNT];
    private final TextView[]        slotChatBubble   = new TextView[SLOT_COUNT];
    private final ImageView[]       slotTurnArrow    = new ImageView[SLOT_COUNT];
    /**
     * A value of -1 means no slot currently shows the turn arrow.
     */
    private int activeTurnArrowSlotId = -1;

    /**
     * The scoreboard row arrays are sized by MAX_PLAYERS, which is 5, not by the 6 seat slots.
     */
    private final LinearLayout[]    rows              = new LinearLayout[MAX_PLAYERS];
    private final ImageView[]       rowAvatars       = new ImageView[MAX_PLAYERS];
    private final TextView[]        rowRolled        = new TextView[MAX_PLAYERS];
    private final TextView[]        rowTotals        = new TextView[MAX_PLAYERS];
    private final TextView[]        rowRanks         = new TextView[MAX_PLAYERS];

    /**
     * The coin amounts rise in order from 10 to 250.
     */
    private static final GiftPreset[] GIFT_PRESETS = {
            new GiftPreset("Rose", "🌹", 10),
            new GiftPreset("Heart", "❤️", 20),
            new GiftPreset("Star", "⭐", 25),
            new GiftPreset("Fire", "🔥", 35),
            new GiftPreset("Crown", "👑", 50),
            new GiftPreset("Trophy", "🏆", 75),
            new GiftPreset("Diamond", "💎", 100),
            new GiftPreset("Rocket", "🚀", 150),
            new GiftPreset("Jackpot", "🎆", 250)};
    /**
     * Index 0 holds face 1, so a rolled value v maps to DICE_FACES[v - 1].
     */
    private static final int[] DICE_FACES = {R.drawable.dice1, R.drawable.dice2, R.drawable.dice3,
            R.drawable.dice4, R.drawable.dice5, R.drawable.dice6};

    // Views
    private View bottomBar;
    private View btnBank;
    private TextView btnQuickChat;
    private TextView btnQuickGift;
    private TextView btnQuickSettingsSound;
    private TextView btnQuickSettingsVoice;
    private TextView btnQuickThemeDark;
    private TextView btnQuickThemeLight;
    private TextView btnQuickThemeSystem;
    private View btnRoll;
    private View btnRules;
    private View btnSendChat;
    private View btnSendGift;
    private View btnSoundToggle;
    private View btnVoiceToggle;
    private View cardChatSheet;
    private View cardGiftSheet;
    private EditText etChatMessage;
    private View fabGameSettings;
    private FrameLayout flGiftFxLayer;
    private ImageView ivDice;
    private ImageView ivFabGameSettings;
    private ImageView ivSoundToggle;
    private ImageView ivVoiceToggle;
    private LinearLayout llChatMessages;
    private LinearLayout llGiftAmounts;
    private LinearLayout llGiftTargets;
    private LinearLayout llQuickReplies;
    private LinearLayout llScoreLog;
    private Dialog quickSettingsDialog;
    private ScrollView svChatMessages;
    private ValueAnimator turnTimerAnim;
    private TextView tvCoinsHeader;
    private TextView tvEntryFeeAmt;
    private TextView tvFabGameSettingsLabel;
    private TextView tvGameCode;
    private TextView tvGiftHint;
    private TextView tvGiftSelectedMeta;
    private TextView tvLiveEventBanner;
    private TextView tvQuickSettingsCode;
    private TextView tvQuickSettingsCoins;
    private TextView tvQuickSettingsEntry;
    private TextView tvQuickSettingsTarget;
    private TextView tvQuickSettingsTargetChip;
    private TextView tvQuickSettingsTargetHint;
    private TextView tvQuickSettingsThemeState;
    private TextView tvRollFloat;
    private TextView tvTitle;
    private TextView tvTurnScoreChip;
    private TextView tvYourTurn;
    private View vSocialScrim;

    private final List<Player> players = new ArrayList<>();
    /**
     * Both values stay -1 until the player list and turn are known.
     */
    private int myPlayerIdx = -1, currentTurn = -1;
    private boolean gameOver = false, reached50 = false, rolling = false;
    private boolean historySaved = false;
    /**
     * This is the current turn's deadline on the engine clock. Network pause derives the remaining
     * time from it.
     */
    private long lastTurnDeadlineMs = 0L;
    private boolean localMicEnabled = false;
    private boolean lowTimePlayed = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final Set<Integer> boundPlayers = new HashSet<>();

    private LiveSyncEngine engine;

    private int entryFee = 0, prize = 0;
    private boolean freePlay = false;

    // True when this GameActivity was launched in spectator mode.
    private boolean spectatorMode = false;
    private ValueEventListener spectatorGameListener;

    private String gameId;
    private String matchType;

    // Firebase References
    private DatabaseReference liveCoinsRef;
    private ValueEventListener liveCoinsListener;
    private ChildEventListener chatChildListener;
    private Query chatQuery;
    private DatabaseReference chatRef;
    private ChildEventListener giftChildListener;
    private Query giftQuery;
    private DatabaseReference giftRef;
    private DatabaseReference gameSocialRef;
    private static final int SHEET_NONE = 0;
    private static final int SHEET_CHAT = 1;
    private static final int SHEET_GIFT = 2;

    // Chat / gift state
    private final Set<String> seenChatKeys = new HashSet<>();
    private final Set<String> seenGiftKeys = new HashSet<>();
    private boolean chatBootstrapped = false;
    private boolean giftBootstrapped = false;
    private int unreadChatCount = 0;
    private int selectedGiftPlayerIdx = -1;
    private GiftPreset selectedGiftPreset = null;
    private int currentSocialSheet = SHEET_NONE;

    private GameVoiceChatManager voiceChatManager;

    private final Runnable hideLiveBannerRunnable = () -> {
        if (tvLiveEventBanner == null) return;
        tvLiveEventBanner.animate()
                .alpha(0f)
                .translationY(-dp(12))
                .setDuration(180)
                .withEndAction(() -> {
                    // The view is checked again because the field may be cleared while the fade
                    // runs.
                    if (tvLiveEventBanner == null) return;
                    tvLiveEventBanner.setVisibility(View.GONE);
                    // The background is cleared so the next banner starts without the previous
                    // event's styling.
                    tvLiveEventBanner.setBackgroundResource(0);
                })
                .start();
    };

    // ----------------- Activity lifecycle -----------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        UiUtils.applyDarkSystemBars(this);

        gameId     = getIntent().getStringExtra("game_id");
        matchType  = getIntent().getStringExtra("match_type");
        entryFee   = getIntent().getIntExtra("entry_fee", 0);
        prize      = getIntent().getIntExtra("prize", 0);
        freePlay   = getIntent().getBooleanExtra("free_play", false);
        spectatorMode = getIntent().getBooleanExtra("spectator_mode", false);
        liveGameCode = getIntent().getStringExtra("game_code");
        // Default target from caller; prefer the live RTDB value when available.
        targetScore = Constants.sanitizeTarget(getIntent().getIntExtra("target_score", 100));
        playMode = Constants.sanitizePlayMode(getIntent().getStringExtra("play_mode"));
        // The target and play mode from the intent are defaults. These async reads may replace
        // them later, after the views are bound.
        if (gameId != null && !gameId.isEmpty()) {
            FirebaseHelper.activeGames().child(gameId).child("target").get()
                .addOnCompleteListener(t -> {
                    if (!t.isSuccessful() || t.getResult() == null) return;
                    Long v = t.getResult().getValue(Long.class);
                    // The server value is sanitized the same way as the intent value before it is
                    // used.
                    if (v != null) targetScore = Constants.sanitizeTarget(v.intValue());
                });
            FirebaseHelper.activeGames().child(gameId).child("playMode").get()
                .addOnCompleteListener(t -> {
                    if (!t.isSuccessful() || t.getResult() == null) return;
                    String pm = t.getResult().getValue(String.class);
                    if (pm != null) {
                        playMode = Constants.sanitizePlayMode(pm);
                        // Only a play mode change refreshes the hold-and-roll controls. A late
                        // target change updates the field alone.
                        refreshHoldRollVisibility();
                    }
                });
        }

        bindViews();
        renderHeaderMeta();

        TextView yt = findViewById(R.id.tvYourTurn);
        if (yt != null) yt.setText(spectatorMode ? "👀 Spectating live" : "Connecting…");

        // Spectators return here, so they never mark the game active, attach to the engine, wire
        // social actions, see the tutorial or get network pause.
        if (spectatorMode) {
            // Read-only spectator UI.
            setupSpectatorModeUi();
            attachSpectatorListener();
            loadCoinsHeader();
            return;
        }

        // A missing game id is passed as an empty string.
        LiveGameManager.markActive(this, gameId == null ? "" : gameId,
                matchType, entryFee, prize, freePlay);

        attachToEngine();

        loadCoinsHeader();

        // Wire the in-game social actions now that the engine is attached.
        initGameSocial();
        maybeShowFirstTimeTutorial();
        registerNetworkAutoPause();
    }

    // ===================== Network auto-pause =====================
    // Pauses the turn countdown and controls while the device is offline.
    // Resumes automatically when the network returns.
    private View vNetworkPauseBadge;
    private NetworkStateManager.NetworkStateListener networkListener;
    private boolean networkPaused = false;
    private long pausedTurnRemainingMs = 0L;
    private int pausedTurnPlayerIdx = -1;

    private void registerNetworkAutoPause() {
        // Spectators have no turn timer or controls, so network pause is never wired for them.
        if (spectatorMode) return;
        try {
            NetworkStateManager mgr = NetworkStateManager.get();
            if (mgr == null) return;
            networkListener = state -> {
                // Events arriving after the activity is finishing or destroyed, or after the game
                // ends, are ignored.
                if (isFinishing() || isDestroyed()) return;
                if (gameOver) return;
                if (state == NetworkStateManager.State.OFFLINE) onNetworkLost();
                else onNetworkRestored();
            };
            mgr.addListener(networkListener);
            // If the device is already offline at registration, this pauses right away instead of
            // waiting for a state change.
            if (NetworkStateManager.isOffline()) onNetworkLost();
        } catch (Throwable ignore) {}
    }

    private void onNetworkLost() {
        if (networkPaused || gameOver) return;
        networkPaused = true;
        // Snapshot any turn countdown so we don't burn it down while offline.
        long now = engine != null ? engine.serverNowMs() : System.currentTimeMillis();
        // Remaining time is clamped at zero. For example, a deadline of 30000 ms with now at 21500
        // ms saves 8500 ms, while an already-passed deadline saves 0.
        pausedTurnRemainingMs = Math.max(0L, lastTurnDeadlineMs - now);
        // The turn index is saved so the timer is resumed only if the same turn is still current
        // when the network returns.
        pausedTurnPlayerIdx = currentTurn;
        cancelTurnTimer();
        // Stop dice animation so it ends in a clean state.
        if (ivDice != null) {
            ivDice.clearAnimation();
        }
        applyNetworkPauseToControls(true);
        try { if (engine != null) engine.pauseLocal(); } catch (Throwable ignore) {}
        showNetworkPauseBadge(true);
    }

    private void onNetworkRestored() {
        if (!networkPaused || gameOver) return;
        networkPaused = false;
        applyNetworkPauseToControls(false);
        showNetworkPauseBadge(false);
        try { if (engine != null) engine.resumeLocal(); } catch (Throwable ignore) {}
        // Restart the active turn timer with the remaining time we captured.
        if (pausedTurnPlayerIdx >= 0
                && pausedTurnPlayerIdx == currentTurn
                && pausedTurnRemainingMs > 0L) {
            long now = engine != null ? engine.serverNowMs() : System.currentTimeMillis();
            // The new deadline is counted from the current clock, so offline time is not charged.
            // With 8500 ms saved and now at 50000 ms, the deadline becomes 58500 ms.
            long newDeadline = now + pausedTurnRemainingMs;
            lastTurnDeadlineMs = newDeadline;
            startTurnTimer(currentTurn, newDeadline);
        }
        // The snapshot is cleared so a later restore cannot reuse stale time or a stale turn
        // index.
        pausedTurnRemainingMs = 0L;
        pausedTurnPlayerIdx = -1;
    }

    private void applyNetworkPauseToControls(boolean paused) {
        // Roll and bank are dimmed as well as disabled. The social buttons are only disabled.
        float a = paused ? 0.45f : 1f;
        if (btnRoll != null) { btnRoll.setEnabled(!paused); btnRoll.setAlpha(a); }
        if (btnBank != null) { btnBank.setEnabled(!paused); btnBank.setAlpha(a); }
        if (btnQuickChat != null) btnQuickChat.setEnabled(!paused);
        if (btnQuickGift != null) btnQuickGift.setEnabled(!paused);
        if (btnViewRanking != null) btnViewRanking.setEnabled(!paused);
        if (btnSendChat != null) btnSendChat.setEnabled(!paused);
        if (btnSendGift != null) btnSendGift.setEnabled(!paused);
    }

    private void showNetworkPauseBadge(boolean show) {
        try {
            ViewGroup host = findViewById(R.id.rootGame);
            if (host == null) return;
            if (show) {
                // This keeps a second badge from being stacked while one is still attached.
                if (vNetworkPauseBadge != null && vNetworkPauseBadge.getParent() != null) return;
                TextView tv = new TextView(this);
                tv.setText("⚠️ Paused • Waiting for internet");
                tv.setTextColor(0xFFFFE1A8);
                tv.setTextSize(12);
                tv.setPadding((int)dpToPx(14), (int)dpToPx(8), (int)dpToPx(14), (int)dpToPx(8));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xCC1A1200);
                bg.setCornerRadius(dpToPx(20));
                bg.setStroke((int)dpToPx(1), 0xFFFFD166);
                tv.setBackground(bg);
                tv.setElevation(dpToPx(60));
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT);
                lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topMargin = (int) dpToPx(80);
                tv.setLayoutParams(lp);
                // The layout params are ConstraintLayout params, so the badge is added only to a
                // ConstraintLayout host. Otherwise nothing is shown and the badge field stays
                // null.
                if (host instanceof ConstraintLayout) {
                    host.addView(tv);
                    vNetworkPauseBadge = tv;
                }
            } else if (vNetworkPauseBadge != null) {
                // The badge is removed from whatever parent it currently has, not assumed to be
                // the root.
                ViewParent vp = vNetworkPauseBadge.getParent();
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(vNetworkPauseBadge);
                }
                vNetworkPauseBadge = null;
            }
        } catch (Throwable ignore) {}
    }

    /** Shows the first-time tutorial overlay shortly after the layout is up. */
    private void maybeShowFirstTimeTutorial() {
        if (spectatorMode) return;
        View rootView = findViewById(R.id.rootGame);
        if (rootView == null) return;
        // The tutorial waits 600 ms after the root is found. Any failure in it is swallowed so
        // gameplay still starts.
        rootView.postDelayed(() -> {
            try {
                GameTutorialOverlay tut = new GameTutorialOverlay(this, rootView);
                tut.maybeShow(isHoldRollMode());
            } catch (Throwable ignore) {}
        }, 600);
    }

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

}
