/*
 * Runs one live dice match screen, either for a seated player or for a read-only spectator. A
 * seated player attaches to the LiveSyncEngine held by GameForegroundService. Its callbacks
 * (players loaded, turn, score, Hold & Roll, elimination, finish) redraw up to six seats, five
 * score rows and the dice, and local rolls are animated first and then sent to the engine. A
 * spectator instead listens to the game node in the realtime database and redraws the same views
 * from each snapshot. Chat, gifts and the coin balance use separate database listeners, voice uses
 * GameVoiceChatManager, and a network listener pauses the turn timer and controls while offline.
 * The match ends through endGame or routeToLossActivity; both set the shared gameOver flag, save
 * the outcome once and open the result screen after a short delay.
 */
package com.telrorix.king.activitiys;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrorix.king.R;
import com.telrorix.king.models.MatchHistory;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.Transaction;
import com.telrorix.king.models.VoiceParticipantState;
import com.telrorix.king.models.social.GameRoomEvent;
import com.telrorix.king.utils.AppDialogs;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.GameTutorialOverlay;
import com.telrorix.king.utils.GameVoiceChatManager;
import com.telrorix.king.utils.LiveGameManager;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.ThemeManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.views.PlayerSlotView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Multiplayer gameplay via LiveSyncEngine. */
public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {
    /**
     * Upper bound on seated players. It sizes the score-row arrays, which are indexed by player
     * index rather than by seat id.
     */
    private static final int MAX_PLAYERS = 5;
    /**
     * Request code for the microphone permission. toggleVoiceMic and onRequestPermissionsResult
     * use the same number, 4106, written as a literal.
     */
    private static final int REQ_RECORD_AUDIO = 4106;

    /**
     * Score a player must reach. It starts from the intent, is replaced by the live value read in
     * onCreate, and renderQuickSettingsTarget shows only 50 or 100.
     */
    private int targetScore = 100;
    /**
     * Mode string. When no engine is bound, isHoldRollMode treats "holdroll" (any case) as Hold &
     * Roll and any other value as classic.
     */
    private String playMode = "classic";
    /**
     * Join code for the header. It is empty until known; both code labels then read CODE PENDING.
     */
    private String liveGameCode = "";
    /**
     * Set by finishSpectatorMode so that repeated finished snapshots schedule only one close.
     */
    private boolean spectatorAutoCloseScheduled = false;
    // Hold & Roll — player-local turn total.
    private int localTurnScore = 0;
    /**
     * True after a non-bust Hold & Roll roll, until the next roll, a bank or a turn change. While
     * localTurnScore is also positive, refreshHoldRollVisibility keeps BANK visible.
     */
    private boolean awaitingBankDecision = false;
    /**
     * Ranking sheet and its scrim, shown and hidden together by showRankingSheet; either may be
     * null if the layout lacks it.
     */
    private View cardRankingSheet, vRankingScrim;
    private View btnViewRanking;

    // FAB drag state.
    private float fabDownRawX, fabDownRawY, fabStartX, fabStartY;
    /**
     * Whether the edge-docked settings handle is pulled out. A tap while collapsed only expands
     * it; a tap while expanded opens the quick settings dialog.
     */
    private boolean fabHandleExpanded = false;
    /**
     * Posted by scheduleFabHandleCollapse. Keeping a single instance lets removeCallbacks cancel a
     * pending collapse whenever the handle is touched or closed.
     */
    private final Runnable fabHandleCollapseRunnable = () -> setFabHandleExpanded(false, true);
    /**
     * Becomes true once a move passes fabTouchSlop in either axis. It decides whether ACTION_UP
     * docks the handle or counts as a tap.
     */
    private boolean fabDragging = false;
    /**
     * System touch slop in pixels, read once in setupGameSettingsBubble; zero until then.
     */
    private int fabTouchSlop = 0;
    /**
     * seq of the last spectator roll already animated. Starting at -1 lets the first lastRoll seen
     * play, and later snapshots with the same seq are skipped.
     */
    private long spectatorLastRollSeq = -1L;

    /**
     * Seat ids index every slot array below. bindViews binds each id to its layout slot in this
     * numbering, and seatOrderFor lists which ids are used for each player count.
     */
    private static final int SLOT_TOP_LEFT     = 1;
    private static final int SLOT_TOP_CENTER   = 2;
    private static final int SLOT_TOP_RIGHT    = 3;
    private static final int SLOT_BOTTOM_LEFT  = 0;
    private static final int SLOT_BOTTOM_RIGHT = 4;
    private static final int SLOT_BOTTOM_CENTER= 5;
    /**
     * Six seats for at most five players: five players use ids 0-4, while the two- and
     * three-player layouts use the bottom-centre seat 5.
     */
    private static final int SLOT_COUNT = 6;
    /**
     * Per-seat views, indexed by seat id rather than player index; slotForPlayer converts a player
     * index into the seat id.
     */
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
     * Seat whose turn arrow is showing, or -1. applyTurnVisuals passes it to updateTurnArrow as
     * the previous seat so a new arrow can slide in from there.
     */
    private int activeTurnArrowSlotId = -1;

    /**
     * Score-log rows, indexed by player index. reorderRowsByRank re-adds them to llScoreLog in
     * rank order, so their position in the layout changes but the index does not.
     */
    private final LinearLayout[]    rows              = new LinearLayout[MAX_PLAYERS];
    private final ImageView[]       rowAvatars       = new ImageView[MAX_PLAYERS];
    private final TextView[]        rowRolled        = new TextView[MAX_PLAYERS];
    private final TextView[]        rowTotals        = new TextView[MAX_PLAYERS];
    private final TextView[]        rowRanks         = new TextView[MAX_PLAYERS];

    /**
     * Gift catalogue of label, emoji and coin price. A received gift is credited only when its
     * label and price match one of these entries exactly.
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
     * Drawable for each face; the index is the rolled value minus one, as showDiceFace computes
     * after clamping.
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
    /**
     * Built lazily by ensureQuickSettingsDialog. Its text views stay null until then, so every
     * render method null-checks them.
     */
    private Dialog quickSettingsDialog;
    private ScrollView svChatMessages;
    /**
     * Current turn countdown animator, or null. cancelTurnTimer clears it before any new one
     * starts, so at most one runs.
     */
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

    /**
     * Match roster in engine order. The position in this list is the player index that every
     * engine callback and both index arrays use.
     */
    private final List<Player> players = new ArrayList<>();
    /**
     * -1 means unknown. myPlayerIdx stays -1 for a spectator, and currentTurn stays -1 until the
     * first turn arrives.
     */
    private int myPlayerIdx = -1, currentTurn = -1;
    /**
     * gameOver is set once by endGame or routeToLossActivity and then blocks input and later
     * callbacks. reached50 limits the 50-point sound to one play, and rolling blocks a second roll
     * or a bank while a roll is in flight.
     */
    private boolean gameOver = false, reached50 = false, rolling = false;
    /**
     * Guard that lets saveMatchOutcome write stats, coins and history at most once, whichever end
     * path runs first.
     */
    private boolean historySaved = false;
    /**
     * Server-time deadline of the current turn. onNetworkLost measures the remaining time from it.
     */
    private long lastTurnDeadlineMs = 0L;
    private boolean localMicEnabled = false;
    /**
     * Limits the low-time sound to one play per turn timer; startTurnTimer resets it.
     */
    private boolean lowTimePlayed = false;

    /**
     * Main-thread handler for every delayed UI step; onDestroy drops all of its pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * Player indices that bindPlayersToSlots has bound to a seat.
     */
    private final Set<Integer> boundPlayers = new HashSet<>();

    /**
     * Engine taken from GameForegroundService. It is null until attaching succeeds and stays null
     * for a spectator.
     */
    private LiveSyncEngine engine;

    /**
     * Entry fee and gross prize in coins, taken from the intent and later overwritten from the
     * live game node.
     */
    private int entryFee = 0, prize = 0;
    private boolean freePlay = false;

    // True when this GameActivity was launched in spectator mode.
    private boolean spectatorMode = false;
    /**
     * Listener on the whole game node in spectator mode; it is removed in onDestroy.
     */
    private ValueEventListener spectatorGameListener;

    private String gameId;
    private String matchType;

    // Firebase References
    private DatabaseReference liveCoinsRef;
    /**
     * Continuous listener on the user's coins, added by observeCoinsLive. loadCoinsHeader does
     * one-shot reads of the same value.
     */
    private ValueEventListener liveCoinsListener;
    private ChildEventListener chatChildListener;
    /**
     * Chat query limited to the last 80 messages. It is kept so cleanupGameSocial can remove the
     * listener from the same query object.
     */
    private Query chatQuery;
    private DatabaseReference chatRef;
    private ChildEventListener giftChildListener;
    /**
     * Gift query limited to the last 40 events, kept for the same reason as chatQuery.
     */
    private Query giftQuery;
    private DatabaseReference giftRef;
    private DatabaseReference gameSocialRef;
    /**
     * Values for currentSocialSheet. showSocialSheet is also called with the literals 0, 1 and 2
     * for the same meanings.
     */
    private static final int SHEET_NONE = 0;
    private static final int SHEET_CHAT = 1;
    private static final int SHEET_GIFT = 2;

    // Chat / gift state
    private final Set<String> seenChatKeys = new HashSet<>();
    /**
     * Keys of chat messages and gift events already handled, so a child delivered twice is
     * processed only once.
     */
    private final Set<String> seenGiftKeys = new HashSet<>();
    /**
     * False until the first get() on each query completes. Children delivered while the flag is
     * false are recorded but not announced.
     */
    private boolean chatBootstrapped = false;
    private boolean giftBootstrapped = false;
    /**
     * Chat messages from others that arrived while the chat sheet was closed. The count is shown
     * on the chat button and cleared when the sheet opens.
     */
    private int unreadChatCount = 0;
    /**
     * Gift selection as a player index and a preset; the send button is enabled only when both are
     * set.
     */
    private int selectedGiftPlayerIdx = -1;
    private GiftPreset selectedGiftPreset = null;
    private int currentSocialSheet = SHEET_NONE;

    /**
     * Voice session. maybeStartVoiceChat creates it at most once per screen, and releaseVoiceChat
     * ends it.
     */
    private GameVoiceChatManager voiceChatManager;

    /**
     * Hides the live banner with a 180 ms fade and upward slide. Both banner methods cancel this
     * before posting it again, so a new message restarts the timer instead of being hidden early.
     */
    private final Runnable hideLiveBannerRunnable = () -> {
        if (tvLiveEventBanner == null) return;
        tvLiveEventBanner.animate()
                .alpha(0f)
                .translationY(-dp(12))
                .setDuration(180)
                .withEndAction(() -> {
                    // The end action runs later and rechecks the view reference.
                    if (tvLiveEventBanner == null) return;
                    tvLiveEventBanner.setVisibility(View.GONE);
                    // Clears the background so the next banner starts from the chip it sets.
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

        // Match settings come from intent extras. game_code may be null, which updateGameCodeText
        // treats the same as empty.
        gameId     = getIntent().getStringExtra("game_id");
        matchType  = getIntent().getStringExtra("match_type");
        entryFee   = getIntent().getIntExtra("entry_fee", 0);
        prize      = getIntent().getIntExtra("prize", 0);
        freePlay   = getIntent().getBooleanExtra("free_play", false);
        spectatorMode = getIntent().getBooleanExtra("spectator_mode", false);
        liveGameCode = getIntent().getStringExtra("game_code");
        // Default target from caller; prefer the live RTDB value when available.
        targetScore = Constants.sanitizeTarget(getIntent().getIntExtra("target_score", 100));
        // The mode is sanitized the same way as the target before anything reads it.
        playMode = Constants.sanitizePlayMode(getIntent().getStringExtra("play_mode"));
        // Both reads are one-shot and asynchronous, so the intent values stand until they
        // complete, and a failed or null read keeps them. Only the playMode result refreshes the
        // BANK button; the target is read when the quick settings are drawn.
        if (gameId != null && !gameId.isEmpty()) {
            FirebaseHelper.activeGames().child(gameId).child("target").get()
                .addOnCompleteListener(t -> {
                    if (!t.isSuccessful() || t.getResult() == null) return;
                    Long v = t.getResult().getValue(Long.class);
                    if (v != null) targetScore = Constants.sanitizeTarget(v.intValue());
                });
            FirebaseHelper.activeGames().child(gameId).child("playMode").get()
                .addOnCompleteListener(t -> {
                    if (!t.isSuccessful() || t.getResult() == null) return;
                    String pm = t.getResult().getValue(String.class);
                    if (pm != null) {
                        playMode = Constants.sanitizePlayMode(pm);
                        refreshHoldRollVisibility();
                    }
                });
        }

        // Views must be bound before anything renders. bindViews also calls renderHeaderMeta,
        // which is repeated here.
        bindViews();
        renderHeaderMeta();

        TextView yt = findViewById(R.id.tvYourTurn);
        if (yt != null) yt.setText(spectatorMode ? "👀 Spectating live" : "Connecting…");

        // Spectators return here. They never mark the game active, attach to the engine, start
        // chat or gifts, or register the network pause.
        if (spectatorMode) {
            // Read-only spectator UI.
            setupSpectatorModeUi();
            attachSpectatorListener();
            loadCoinsHeader();
            return;
        }

        // Records this match as active before attaching; LiveGameManager.markEnded and clear are
        // called when the match ends.
        LiveGameManager.markActive(this, gameId == null ? "" : gameId,
                matchType, entryFee, prize, freePlay);

        // Engine callbacks may start arriving from here. Attaching can also finish later through
        // attemptAttach.
        attachToEngine();

        loadCoinsHeader();

        // Wire the in-game social actions now that the engine is attached.
        initGameSocial();
        maybeShowFirstTimeTutorial();
        // Registered last, so a device that is already offline pauses controls only after they
        // were set up.
        registerNetworkAutoPause();
    }

    // ===================== Network auto-pause =====================
    // Pauses the turn countdown and controls while the device is offline.
    // Resumes automatically when the network returns.
    private View vNetworkPauseBadge;
    /**
     * Kept so onDestroy can remove the same listener instance.
     */
    private NetworkStateManager.NetworkStateListener networkListener;
    /**
     * True between onNetworkLost and onNetworkRestored. It makes both calls idempotent and keeps
     * the roll button disabled in refreshTurnLabel.
     */
    private boolean networkPaused = false;
    /**
     * Time left on the turn when the network dropped, and whose turn it was. Used to restart the
     * timer on reconnect.
     */
    private long pausedTurnRemainingMs = 0L;
    private int pausedTurnPlayerIdx = -1;

    /**
     * Spectators skip the pause. Failures in the network manager are swallowed, which leaves the
     * screen without auto-pause.
     */
    private void registerNetworkAutoPause() {
        if (spectatorMode) return;
        try {
            NetworkStateManager mgr = NetworkStateManager.get();
            if (mgr == null) return;
            // Events are ignored once the screen is finishing or the game is over. Every state
            // other than OFFLINE counts as restored.
            networkListener = state -> {
                if (isFinishing() || isDestroyed()) return;
                if (gameOver) return;
                if (state == NetworkStateManager.State.OFFLINE) onNetworkLost();
                else onNetworkRestored();
            };
            mgr.addListener(networkListener);
            // The listener only hears changes, so a start while already offline is handled here.
            if (NetworkStateManager.isOffline()) onNetworkLost();
        } catch (Throwable ignore) {}
    }

    /**
     * Freezes the turn. It saves the remaining time, stops the timer and dice spin, dims and
     * disables the controls, pauses the engine locally and shows a badge.
     */
    private void onNetworkLost() {
        if (networkPaused || gameOver) return;
        networkPaused = true;
        // Snapshot any turn countdown so we don't burn it down while offline.
        long now = engine != null ? engine.serverNowMs() : System.currentTimeMillis();
        // Remaining time is taken on the engine's server clock when attached. Example: deadline
        // 100000 and now 70000 keep 30000 ms; a deadline already passed keeps 0, and no timer
        // restarts on return.
        pausedTurnRemainingMs = Math.max(0L, lastTurnDeadlineMs - now);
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

    /**
     * Undoes onNetworkLost. The timer restarts only if the same player still has the turn and time
     * was left; if the turn moved while offline, onTurnChanged starts the new timer instead.
     */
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
            // Shifts the deadline by the time spent offline. Example: 30000 ms left and
            // reconnecting at server time 200000 gives a new deadline of 230000.
            long newDeadline = now + pausedTurnRemainingMs;
            lastTurnDeadlineMs = newDeadline;
            startTurnTimer(currentTurn, newDeadline);
        }
        // Cleared so the next pause starts fresh.
        pausedTurnRemainingMs = 0L;
        pausedTurnPlayerIdx = -1;
    }

    /**
     * Roll and bank are dimmed to 45% alpha, while the social buttons are only disabled. On
     * restore all are enabled as given; refreshTurnLabel and refreshHoldRollVisibility set the
     * roll and bank state per turn on their next run.
     */
    private void applyNetworkPauseToControls(boolean paused) {
        float a = paused ? 0.45f : 1f;
        if (btnRoll != null) { btnRoll.setEnabled(!paused); btnRoll.setAlpha(a); }
        if (btnBank != null) { btnBank.setEnabled(!paused); btnBank.setAlpha(a); }
        if (btnQuickChat != null) btnQuickChat.setEnabled(!paused);
        if (btnQuickGift != null) btnQuickGift.setEnabled(!paused);
        if (btnViewRanking != null) btnViewRanking.setEnabled(!paused);
        if (btnSendChat != null) btnSendChat.setEnabled(!paused);
        if (btnSendGift != null) btnSendGift.setEnabled(!paused);
    }

    /**
     * Builds the badge in code and adds it to rootGame only when that root is a ConstraintLayout.
     * Otherwise vNetworkPauseBadge stays null and nothing shows.
     */
    private void showNetworkPauseBadge(boolean show) {
        try {
            ViewGroup host = findViewById(R.id.rootGame);
            if (host == null) return;
            if (show) {
                // An attached badge is kept, so repeated calls add only one.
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
                // High elevation draws the badge above the game cards.
                tv.setElevation(dpToPx(60));
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT);
                // Constrained to the top of the parent, centred horizontally and 80 dp down.
                lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topMargin = (int) dpToPx(80);
                tv.setLayoutParams(lp);
                if (host instanceof ConstraintLayout) {
                    host.addView(tv);
                    vNetworkPauseBadge = tv;
                }
            } else if (vNetworkPauseBadge != null) {
                // Removed from whatever parent holds it, then dropped so the next show builds a
                // new one.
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
        // Waits 600 ms so the root has been laid out. GameTutorialOverlay decides whether to show,
        // and any failure is ignored.
        rootView.postDelayed(() -> {
            try {
                GameTutorialOverlay tut = new GameTutorialOverlay(this, rootView);
                // If the engine has not attached within 600 ms, isHoldRollMode falls back to
                // playMode.
                tut.maybeShow(isHoldRollMode());
            } catch (Throwable ignore) {}
        }, 600);
    }

    /**
     * Immutable catalogue entry. renderGiftPresets compares instances by identity, so a selection
     * must hold one of the GIFT_PRESETS objects.
     */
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
     * Looks up every view once and wires all listeners. Any binding may be null when the layout
     * lacks that id, so later code null-checks them.
     */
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

        // Seat ids map to layout slots: 0 is bottom-left, 1-3 is the top row left to right, 4 is
        // bottom-right and 5 is bottom-centre, matching the SLOT_ constants.
        bindSlot(0, R.id.slotBot1);
        bindSlot(1, R.id.slotTop1);
        bindSlot(2, R.id.slotTop2);
        bindSlot(3, R.id.slotTop3);
        bindSlot(4, R.id.slotBot3);
        bindSlot(5, R.id.slotBot2);

        // Score rows are indexed by player index; row 0 holds player index 0, whichever player
        // that is.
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

        // Spectators leave at once. A seated player gets a quit confirmation, because a confirmed
        // quit goes through routeToLossActivity as a loss.
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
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
                // Replay is refused in spectator mode. It calls forceShow instead of the maybeShow
                // used at start.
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
        // The speaker toggle switches effects and background music together. Turning on enables
        // both, starts music and plays a click; turning off stops music. The quick settings dialog
        // repeats the same steps.
        if (btnSoundToggle != null) {
            renderSoundToggle();
            btnSoundToggle.setOnClickListener(v -> {
                pressFeedback(v);
                SoundManager sm = SoundManager.get(this);
                boolean nowOn = !sm.isSfxEnabled();
                sm.setSfxEnabled(nowOn);
                sm.setBgmEnabled(nowOn);
                if (nowOn) {
                    sm.startBgm();
                    sm.play("click");
                } else {
                    sm.stopBgm();
                }
                renderSoundToggle();
            });
        }
        // The voice toggle may ask for the mic permission first; see toggleVoiceMic.
        if (btnVoiceToggle != null) {
            renderVoiceToggle();
            btnVoiceToggle.setOnClickListener(v -> {
                pressFeedback(v);
                toggleVoiceMic();
            });
        }

        // Social sheet ids: 0 = none, 1 = chat
        if (btnQuickChat != null) {
            // The chat opener shows sheet 1, the chat sheet.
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
                // -1 opens the gift sheet without preselecting a player.
                openGiftSheet(-1);
            });
        }
        View btnCloseChat = findViewById(R.id.btnCloseChat);
        if (btnCloseChat != null) {
            // Sheet 0 closes whichever social sheet is open, and also the scrim.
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
            // Send starts disabled; the text watcher enables it once the trimmed input is
            // non-empty.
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
                // Whitespace-only input counts as empty, so "   " leaves send disabled at 55%
                // alpha.
                @Override public void afterTextChanged(Editable s) {
                    boolean hasText = s != null && !TextUtils.isEmpty(s.toString().trim());
                    if (btnSendChat != null) {
                        btnSendChat.setEnabled(hasText);
                        btnSendChat.setAlpha(hasText ? 1f : 0.55f);
                    }
                }
            });
            // The keyboard's send action sends too. Other actions return false and fall through to
            // default handling.
            etChatMessage.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendLiveChatFromInput();
                    return true;
                }
                return false;
            });
        }

        // Builds the quick replies, gift tiles and empty-chat placeholder once. Gift targets are
        // filled later by refreshGiftTargets after players load.
        renderQuickReplies();
        renderGiftPresets();
        showChatEmptyState();
        updateChatActionLabel();
        updateGiftSelectionText();

        // Sets up the draggable handle. updateQuickSettingsDialog only refreshes fields that
        // exist, and the dialog is not built yet at this point.
        setupGameSettingsBubble();
        updateQuickSettingsDialog();
    }

    /**
     * Header fields; free play shows FREE in place of the fee.
     */
    private void renderHeaderMeta() {
        if (tvEntryFeeAmt != null) tvEntryFeeAmt.setText(freePlay ? "FREE" : String.valueOf(entryFee));
        if (tvTitle != null) tvTitle.setText(prettyType(matchType));
        if (tvQuickSettingsEntry != null) tvQuickSettingsEntry.setText(freePlay ? "FREE" : entryFee + " coins");
        updateGameCodeText();
    }

    /**
     * Both code labels read CODE PENDING while the code is null or empty.
     */
    private void updateGameCodeText() {
        if (tvGameCode != null) {
            tvGameCode.setVisibility(View.VISIBLE);
            tvGameCode.setText(TextUtils.isEmpty(liveGameCode) ? "CODE PENDING" : "CODE " + liveGameCode);
        }
        if (tvQuickSettingsCode != null) {
            tvQuickSettingsCode.setText(!TextUtils.isEmpty(liveGameCode) ? "CODE " + liveGameCode : "CODE PENDING");
        }
    }

    /**
     * Spectator controls: chat, gift and ranking buttons are hidden, and the roll button becomes
     * an exit button. refreshHoldRollVisibility returns early in spectator mode, so this label
     * stays.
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

    /**
     * Copies match settings from a game snapshot. Missing or empty values leave the current ones,
     * so a partial node never blanks the header; a new playMode also refreshes the BANK button.
     */
    private void hydrateGameMetaFromSnapshot(DataSnapshot snap) {
        if (snap == null) return;
        String liveType = snap.child("matchType").getValue(String.class);
        Integer liveEntry = snap.child("entryFee").getValue(Integer.class);
        Integer livePrize = snap.child("prize").getValue(Integer.class);
        Boolean liveFree = snap.child("freePlay").getValue(Boolean.class);
        String code = snap.child("gameCode").getValue(String.class);
        if (!TextUtils.isEmpty(liveType)) matchType = liveType;
        if (liveEntry != null) entryFee = liveEntry;
        if (livePrize != null) prize = livePrize;
        if (liveFree != null) freePlay = liveFree;
        if (!TextUtils.isEmpty(code)) liveGameCode = code;
        String livePM = snap.child("playMode").getValue(String.class);
        if (!TextUtils.isEmpty(livePM)) {
            playMode = Constants.sanitizePlayMode(livePM);
            refreshHoldRollVisibility();
        }
        renderHeaderMeta();
    }

    /**
     * Without a game id there is nothing to watch, so the screen closes at once.
     */
    private void attachSpectatorListener() {
        if (gameId == null || gameId.isEmpty()) {
            Toast.makeText(this, "Game missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Fires on every change of the game node. A node that no longer exists means the match was
        // removed, which closes spectator mode after a short toast.
        spectatorGameListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snap) {
                if (isFinishing() || isDestroyed()) return;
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
        FirebaseHelper.activeGames().child(gameId).addValueEventListener(spectatorGameListener);
    }

    /**
     * Rebuilds the roster from scratch on every snapshot, then redraws seats, chances, turn, last
     * roll and ranks. Because myPlayerIdx is -1, slotForPlayer anchors the seating on player 0.
     */
    private void renderSpectatorSnapshot(@NonNull DataSnapshot snap) {
        hydrateGameMetaFromSnapshot(snap);
        players.clear();
        for (DataSnapshot ds : snap.child("players").getChildren()) {
            String uid = ds.child("uid").getValue(String.class);
            String name = ds.child("name").getValue(String.class);
            String photo = ds.child("photoUrl").getValue(String.class);
            Boolean bot = ds.child("isBot").getValue(Boolean.class);
            Long score = ds.child("score").getValue(Long.class);
            // A missing uid gets a placeholder from the list position, e.g. the third entry
            // becomes spectator_2. A missing name shows as Player and a missing photo as empty.
            Player p = new Player(uid == null || uid.isEmpty() ? "spectator_" + players.size() : uid,
                    name == null || name.isEmpty() ? "Player" : name,
                    photo == null ? "" : photo,
                    Boolean.TRUE.equals(bot));
            p.score = score == null ? 0 : score.intValue();
            players.add(p);
        }
        myPlayerIdx = -1;
        Long turnIdx = snap.child("currentTurn").getValue(Long.class);
        currentTurn = turnIdx != null ? turnIdx.intValue() : -1;
        bindPlayersToSlots();
        renderSpectatorChances(snap);
        refreshTurnLabel();
        applyTurnVisuals();
        renderSpectatorLastRoll(snap);
        // reorderRowsByRank uses the scores just read from the snapshot.
        reorderRowsByRank();
        String status = snap.child("status").getValue(String.class);
        // A FINISHED status shows the winner and schedules the close. A missing or out-of-range
        // winner index shows Winner.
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

    /**
     * A seat with no chancesLeft entry shows 3 filled dots.
     */
    private void renderSpectatorChances(@NonNull DataSnapshot snap) {
        DataSnapshot chancesSnap = snap.child("chancesLeft");
        for (int i = 0; i < players.size(); i++) {
            int slotId = slotForPlayer(players.size(), i);
            if (slotId < 0) continue;
            Long c = chancesSnap.child(String.valueOf(i)).getValue(Long.class);
            renderChanceDots(slotId, c == null ? 3 : c.intValue());
        }
    }

    /**
     * Animates the latest roll once per seq; later snapshots with the same seq are ignored. Values
     * are clamped to 1-6, e.g. 9 draws the six face.
     */
    private void renderSpectatorLastRoll(@Nullable DataSnapshot snap) {
        if (snap == null) return;
        DataSnapshot rollSnap = snap.child("lastRoll");
        Long seq = rollSnap.child("seq").getValue(Long.class);
        Long value = rollSnap.child("value").getValue(Long.class);
        Long playerIdxL = rollSnap.child("playerIdx").getValue(Long.class);
        if (seq == null || value == null || playerIdxL == null) return;
        if (spectatorLastRollSeq == seq.longValue()) return;
        spectatorLastRollSeq = seq.longValue();
        int rolled = Math.max(1, Math.min(6, value.intValue()));
        int playerIdx = playerIdxL.intValue();
        int slotId = slotForPlayer(players.size(), playerIdx);
        // A player index outside the roster maps to -1 and nothing animates.
        if (slotId < 0) return;
        SoundManager.get(this).play("dice_low");
        animateDiceRollingSmooth(rolled, () -> {
            if (isFinishing() || isDestroyed()) return;
            showRolledBadge(slotId, rolled);
            floatRolledNumber(rolled);
        });
        // The row is indexed by player index. Its text is set at once, while the badge and float
        // wait for the spin to end.
        if (playerIdx >= 0 && playerIdx < players.size() && rowRolled[playerIdx] != null) {
            rowRolled[playerIdx].setText(truncateName(players.get(playerIdx).name) + " — Rolled: " + rolled);
        }
    }

    /**
     * Shows the message and closes 1.5 s later; the flag turns later calls into no-ops.
     */
    private void finishSpectatorMode(@Nullable String message) {
        if (spectatorAutoCloseScheduled) return;
        spectatorAutoCloseScheduled = true;
        if (!TextUtils.isEmpty(message)) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        handler.postDelayed(this::finish, 1500);
    }

    /**
     * Tap bounce: shrink to 94% in 80 ms, then overshoot back to full size in 160 ms.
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

    /**
     * The header icon and the dialog button both follow the effects flag alone.
     */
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
     * Spectators get no voice controls. Otherwise the icon and the dialog button follow
     * localMicEnabled.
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

    /**
     * Without the mic permission this only asks for it and returns, and onRequestPermissionsResult
     * completes the step. With permission it creates the voice session if needed and flips the
     * mic, keeping whatever state the manager returns.
     */
    private void toggleVoiceMic() {
        if (spectatorMode || gameOver) return;
        if (isFinishing() || isDestroyed()) return;
        if (!hasRecordAudioPermission()) {
            try {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 4106);
            } catch (Throwable ignored) { }
            return;
        }
        try {
            maybeStartVoiceChat();
            if (voiceChatManager != null) {
                localMicEnabled = voiceChatManager.toggleMic();
            } else {
                // maybeStartVoiceChat leaves the manager null when its preconditions fail, e.g.
                // before players have loaded.
                try { Toast.makeText(this, "Voice chat warming up… try again in a sec", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
            }
        } catch (Throwable t) {
            try { Toast.makeText(this, "Voice chat temporarily unavailable", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
        }
        // Redraws run even after a failure, so the icons keep matching localMicEnabled.
        try { renderVoiceToggle(); } catch (Throwable ignored) { }
        try { renderLocalMicSlot(); } catch (Throwable ignored) { }
    }

    /**
     * Creates the voice session at most once, and only for a seated player with a game id, a
     * signed-in user and a loaded roster. onPlayersLoaded calls it, so the session normally starts
     * when players arrive. A failed build or start leaves the manager null, so a later call
     * retries.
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
                        // Each manager callback is re-posted with runOnUiThread and ignored once
                        // the screen is finishing. Each redraw is wrapped so a failure cannot
                        // escape.
                        @Override
                        public void onLocalMicChanged(boolean enabled) {
                            // The flag is written on the calling thread before the redraw is
                            // posted.
                            localMicEnabled = enabled;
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
            voiceChatManager.start();
        } catch (Throwable t) {
            // Reset so a later call can try again.
            voiceChatManager = null;
        }
    }

    /**
     * Redraws the local player's mic chip from localMicEnabled, keeps it tappable as a mic toggle,
     * and plays a short pulse to 1.18x and back.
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

        // Cancelling first stops an earlier pulse from leaving the chip scaled.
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
     * Shows a mic chip on every seated player's seat. Bots get a dimmed, untappable off chip;
     * other humans get an off chip until their voice state arrives; the local player gets a
     * tappable chip that reflects localMicEnabled.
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
     * Applies one participant's voice state to their seat, matched by uid; unknown uids are
     * ignored. A spectator participant hides the chip, a bot always shows off, and a speaking
     * player gets a pulse and an icon blink.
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

        if (state.spectator) {
            frame.setVisibility(View.GONE);
            return;
        }

        frame.setVisibility(View.VISIBLE);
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

        // The speaking dot shows only while state.speaking is true, and each speaking update
        // restarts the pulse from 1x.
        if (speaking != null) {
            speaking.setVisibility(state.speaking ? View.VISIBLE : View.GONE);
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

    /**
     * Hides the mic chips and speaking dots on all six seats.
     */
    private void resetVoiceStates() {
        for (int i = 0; i < 6; i++) {
            if (slotMicSpeaking[i] != null) slotMicSpeaking[i].setVisibility(View.GONE);
            if (slotMicFrame[i] != null) slotMicFrame[i].setVisibility(View.GONE);
        }
    }

    /**
     * Ends the voice session and resets the local mic state. It is called on game end and in
     * onDestroy; a second call finds the manager null and only redraws.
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

    /**
     * One-shot coin read for the header and the dialog. A missing value shows 0; a failed read
     * leaves the old text.
     */
    private void loadCoinsHeader() {
        if (FirebaseHelper.uid() == null) return;
        FirebaseHelper.currentUser().child("coins").get().addOnCompleteListener(t -> {
            if (isFinishing() || isDestroyed()) return;
            if (t.isSuccessful() && t.getResult() != null) {
                Long c = t.getResult().getValue(Long.class);
                String coinsText = String.valueOf(c == null ? 0L : c);
                if (tvCoinsHeader != null) tvCoinsHeader.setText(coinsText);
                if (tvQuickSettingsCoins != null) tvQuickSettingsCoins.setText(coinsText);
            }
        });
    }

    /**
     * Binds one seat's child views through ids shared by every seat layout, then resets the seat
     * to hidden. INVISIBLE keeps the seat's layout space.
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
        root.setVisibility(View.INVISIBLE);
    }

    /**
     * Unknown or null types read as 1 VS 1.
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
     * Seat ids for each player count, listed in seating order from the local player. Any count
     * other than 2-5 gets only the bottom-centre seat.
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
        // Returns -1 for an index outside the roster or a count with too few seats. Example: total
        // 4 and myPlayerIdx 2 put player 2 at relative 0 (seat 0), player 0 at relative 2 (seat 3)
        // and player 1 at relative 3 (seat 4).
        if (total <= 0 || playerIdx < 0 || playerIdx >= total) return -1;
        int[] order = seatOrderFor(total);
        // Counts above five get one seat from seatOrderFor, so most of their players map to -1.
        if (playerIdx >= order.length) return -1;
        // A spectator, or an unknown local index, anchors the seating on player 0.
        int anchorIdx = (myPlayerIdx >= 0 && myPlayerIdx < total) ? myPlayerIdx : 0;
        // Adding total keeps the modulo non-negative, e.g. (0 - 2 + 4) % 4 = 2.
        int relativeIdx = (playerIdx - anchorIdx + total) % total;
        if (relativeIdx < 0 || relativeIdx >= order.length) return -1;
        return order[relativeIdx];
    }

    /**
     * Sets up the edge-docked handle. After layout it is snapped to the nearest side, collapsed
     * and pulsed; the touch listener then handles dragging, tap-to-expand and tap-to-open.
     */
    private void setupGameSettingsBubble() {
        if (fabGameSettings == null) return;
        fabTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Posted so that the sizes of the parent and the handle are known.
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
                    // A new touch cancels any pending auto-collapse.
                    handler.removeCallbacks(fabHandleCollapseRunnable);
                    fabDownRawX = event.getRawX();
                    fabDownRawY = event.getRawY();
                    fabStartX = v.getX();
                    fabStartY = v.getY();
                    fabDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - fabDownRawX;
                    float dy = event.getRawY() - fabDownRawY;
                    if (!fabDragging && (Math.abs(dx) > fabTouchSlop || Math.abs(dy) > fabTouchSlop)) {
                        fabDragging = true;
                    }
                    // While dragging, the handle stays partly on screen: at least 34 dp visible on
                    // either side, at least 92 dp from the top, and above the bottom bar plus 24
                    // dp. Example: a 1080 px parent at density 2.75 makes 34 dp 94 px, so x ranges
                    // from -width+94 to 986.
                    if (fabDragging) {
                        float reveal = dp(34);
                        float minX = -v.getWidth() + reveal;
                        float maxX = parent.getWidth() - reveal;
                        float minY = dp(92);
                        float bottomSafe = (bottomBar != null ? bottomBar.getHeight() : 0) + dp(24);
                        // max keeps maxY from falling below minY in a short parent.
                        float maxY = Math.max(minY, parent.getHeight() - v.getHeight() - bottomSafe);
                        v.setX(Math.max(minX, Math.min(maxX, fabStartX + dx)));
                        v.setY(Math.max(minY, Math.min(maxY, fabStartY + dy)));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // The end of a drag docks the handle and collapses it. A plain tap expands
                    // first, and only a second tap opens the dialog.
                    if (fabDragging) {
                        snapFabToNearestEdge(v, parent, true);
                        setFabHandleExpanded(false, true);
                    } else {
                        pressFeedback(v);
                        if (!fabHandleExpanded) {
                            setFabHandleExpanded(true, true);
                        } else {
                            showQuickSettingsDialog();
                            scheduleFabHandleCollapse();
                        }
                    }
                    return true;
                // Cancel still docks a dragged handle but leaves the expanded state unchanged.
                case MotionEvent.ACTION_CANCEL:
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
     * Endless breathing pulse, 900 ms each way. Each cycle rechecks the screen before it restarts.
     */
    private void startFabHandlePulse() {
        if (fabGameSettings == null) return;
        // Cancelling stops any earlier chain, so only one pulse runs.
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
     * Auto-collapse 2.2 s after the last expand or dialog open.
     */
    private void scheduleFabHandleCollapse() {
        handler.removeCallbacks(fabHandleCollapseRunnable);
        handler.postDelayed(fabHandleCollapseRunnable, 2200);
    }

    // ════════════════════════════════════════════════════════
    //  EDGE-DOCKED SETTINGS HANDLE
    // ════════════════════════════════════════════════════════

    private void setFabHandleExpanded(boolean expand, boolean animate) {
        // Collapsed shows a chevron, mirrored when docked right; expanded shows the settings gear
        // rotated 180 degrees.
        fabHandleExpanded = expand;
        if (ivFabGameSettings != null) {
            ivFabGameSettings.setImageResource(expand ? R.drawable.ic_settings : R.drawable.ic_chevron_right);
            ivFabGameSettings.setScaleX(expand || !isFabDockedRight() ? 1f : -1f);
            ivFabGameSettings.animate()
                    .rotation(expand ? 180f : 0f)
                    .setDuration(animate ? 220 : 0)
                    .start();
        }
        // The label stays hidden in both states.
        if (tvFabGameSettingsLabel != null) {
            tvFabGameSettingsLabel.setVisibility(View.GONE);
            tvFabGameSettingsLabel.setAlpha(0f);
        }
        if (fabGameSettings != null && fabGameSettings.getParent() instanceof View) {
            positionFabHandleForState(fabGameSettings, (View) fabGameSettings.getParent(), expand, animate);
        }
        updateFabHandleIconPlacement(expand);
        // Expanding always arms the auto-collapse, and collapsing cancels it.
        if (expand) {
            scheduleFabHandleCollapse();
        } else {
            handler.removeCallbacks(fabHandleCollapseRunnable);
        }
    }

    /**
     * Counts as the right side when the handle's left edge is at or past the middle of the free
     * range. With no parent it counts as right.
     */
    private boolean isFabDockedRight() {
        if (fabGameSettings == null || !(fabGameSettings.getParent() instanceof View)) return true;
        View parent = (View) fabGameSettings.getParent();
        return fabGameSettings.getX() >= ((parent.getWidth() - fabGameSettings.getWidth()) / 2f);
    }

    /**
     * Docks to whichever side holds the handle's centre, leaving 34 dp visible, and clamps y into
     * the same band used while dragging.
     */
    private void snapFabToNearestEdge(View fab, View parent, boolean animate) {
        float fabCenterX = fab.getX() + (fab.getWidth() / 2f);
        boolean dockRight = fabCenterX >= (parent.getWidth() / 2f);
        float handleInset = dp(34);
        // Example: a 1080 px parent, a 150 px handle and a 94 px inset put a right dock at x 986
        // and a left dock at -56.
        float targetX = dockRight ? parent.getWidth() - handleInset : -fab.getWidth() + handleInset;

        float topSafe = dp(92);
        float bottomSafe = dp(24) + (bottomBar != null ? bottomBar.getHeight() : 0);
        float minY = topSafe;
        float maxY = Math.max(minY, parent.getHeight() - fab.getHeight() - bottomSafe);
        float clampedY = Math.max(minY, Math.min(maxY, fab.getY()));

        if (animate) {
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

        // A collapsed handle's chevron flips to suit the new side.
        if (!fabHandleExpanded && ivFabGameSettings != null) {
            ivFabGameSettings.setScaleX(dockRight ? -1f : 1f);
        }
    }

    /**
     * Moves the handle horizontally only. Expanded, it sits fully on screen 10 dp from its edge;
     * collapsed, it shows 34 dp.
     */
    private void positionFabHandleForState(View fab, View parent, boolean expanded, boolean animate) {
        // The side is read from the current x before the move starts.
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

    /**
     * Collapsed, the icon is nudged 12 dp toward the visible part, with the sign set by the side;
     * expanded, it is centred.
     */
    private void updateFabHandleIconPlacement(boolean expanded) {
        if (ivFabGameSettings == null) return;
        boolean dockRight = isFabDockedRight();
        float iconOffset = expanded ? 0f : dp(12);
        ivFabGameSettings.setTranslationX(expanded ? 0f : (dockRight ? -iconOffset : iconOffset));
        if (tvFabGameSettingsLabel != null) {
            tvFabGameSettingsLabel.setVisibility(View.GONE);
            tvFabGameSettingsLabel.setAlpha(0f);
        }
    }

    /**
     * Builds the dialog on first use and refreshes its fields, then shows it full width at the
     * bottom with a transparent window background.
     */
    private void showQuickSettingsDialog() {
        ensureQuickSettingsDialog();
        updateQuickSettingsDialog();
        if (quickSettingsDialog != null && !quickSettingsDialog.isShowing()) {
            quickSettingsDialog.show();
            if (quickSettingsDialog.getWindow() != null) {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                quickSettingsDialog.getWindow().setLayout(-1, -2);
                quickSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                quickSettingsDialog.getWindow().setGravity(Gravity.BOTTOM);
            }
        }
    }

    /**
     * Built once and reused, so the field references to its views stay valid for the life of the
     * activity.
     */
    private void ensureQuickSettingsDialog() {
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
        // Any dismissal, including a tap outside, collapses the handle.
        quickSettingsDialog.setOnDismissListener(dialog -> {
            handler.removeCallbacks(fabHandleCollapseRunnable);
            setFabHandleExpanded(false, true);
        });
        if (rules != null) {
            rules.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                pressFeedback(v);
                quickSettingsDialog.dismiss();
                startActivity(new Intent(this, HowToPlayActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            });
        }
        // Same effect as the header speaker button.
        if (btnQuickSettingsSound != null) {
            btnQuickSettingsSound.setOnClickListener(v -> {
                pressFeedback(v);
                SoundManager sm = SoundManager.get(this);
                boolean nowOn = !sm.isSfxEnabled();
                sm.setSfxEnabled(nowOn);
                sm.setBgmEnabled(nowOn);
                if (nowOn) {
                    sm.startBgm();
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

    /**
     * Refreshes every dialog field. Coins are first copied from the header and then re-read from
     * the database.
     */
    private void updateQuickSettingsDialog() {
        if (tvQuickSettingsEntry != null) {
            tvQuickSettingsEntry.setText(freePlay ? "FREE" : entryFee + " coins");
        }
        if (tvQuickSettingsCode != null) {
            tvQuickSettingsCode.setText(TextUtils.isEmpty(liveGameCode) ? "CODE PENDING" : "CODE " + liveGameCode);
        }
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

    /**
     * Highlights the saved theme mode (1 light, 2 dark, 0 system) and describes it. Any other
     * saved value reads as following the system.
     */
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

    /**
     * Picking the active mode only refreshes the dialog. A new mode is saved, the dialog is closed
     * and the activity is recreated so the theme takes effect.
     */
    private void applyThemeModeFromQuickSettings(int mode) {
        SoundManager.get(this).play("click");
        if (ThemeManager.getSavedMode(this) == mode) {
            updateQuickSettingsDialog();
            return;
        }
        ThemeManager.setMode(this, mode);
        if (quickSettingsDialog != null && quickSettingsDialog.isShowing()) {
            quickSettingsDialog.dismiss();
        }
        recreate();
    }

    /**
     * Starts or refreshes the foreground service that holds the engine. Its engine is used at once
     * if it already serves this game id; otherwise the engine is polled for.
     */
    private void attachToEngine() {
        if (spectatorMode) return;
        if (gameId == null || gameId.isEmpty()) {
            // With no game id the screen shows a message and stays idle.
            tvYourTurn.setText("No game found");
            btnRoll.setEnabled(false);
            return;
        }
        GameForegroundService.start(getApplicationContext(),
                gameId, matchType, entryFee, prize, freePlay,
                FirebaseHelper.uid());

        LiveSyncEngine existing = GameForegroundService.getEngine();
        // An engine left over from another game id is not reused.
        if (existing != null && gameId.equals(GameForegroundService.getActiveGameId())) {
            engine = existing;
            engine.setListener(this);
        } else {
            attemptAttach(0);
        }
    }

    // Polls the foreground service every 200 ms until its engine for this game is available
    private void attemptAttach(int tries) {
        // Stops once the screen is finishing or an engine is set. Tries 0 through 20 each wait 200
        // ms, so polling gives up after about 4.2 s and shows Reconnecting….
        if (isFinishing() || isDestroyed() || engine != null) return;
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

    /**
     * First engine callback with the roster. It stores the players and the local index (saved
     * through LiveGameManager), binds seats, shows mic chips, draws status frames, refreshes the
     * turn label and gift targets, and may start voice chat.
     */
    @Override public void onPlayersLoaded(List<Player> ps, int meIdx, boolean isFreshGame) {
        players.clear(); players.addAll(ps); myPlayerIdx = meIdx;
        if (myPlayerIdx >= 0) LiveGameManager.savePlayerIdx(this, myPlayerIdx);
        bindPlayersToSlots(); applyTurnVisuals(); refreshHoldRollVisibility(); showMicChipsForAllHumans();
        // Status frames are drawn only with an engine attached, because computeStatus reads it.
        if (engine != null)
            for (int i = 0; i < players.size(); i++) renderSlotStatusFor(i);
        refreshTurnLabel(); refreshGiftTargets();
        try { maybeStartVoiceChat(); } catch (Throwable ignore) {}
    }

    /**
     * Stores the new score, then animates. A local manual roll was already spun by onUserRoll, so
     * only the face, badge and float are shown; auto-rolls and other players' rolls get the full
     * spin first.
     */
    @Override public void onScoreChanged(int playerIdx, int newScore, int rolled, boolean wasAutoRoll) {
        if (playerIdx < 0 || playerIdx >= players.size()) return;
        // The old score is kept for the 50-point check in playRollSideEffects.
        int oldScore = players.get(playerIdx).score;
        players.get(playerIdx).score = newScore;
        int total  = players.size();
        int slotId = slotForPlayer(total, playerIdx);
        if (slotId < 0) return;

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
            // Posted with zero delay, so it runs after this callback returns.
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
        // The local player's row reads You.
        String displayName = (playerIdx == myPlayerIdx) ? "You" : truncateName(players.get(playerIdx).name);
        if (rowRolled[playerIdx] != null)
            rowRolled[playerIdx].setText(displayName + " — Rolled: " + rolled + (wasAutoRoll ? " (auto)" : ""));
        if (rowTotals[playerIdx] != null)
            rowTotals[playerIdx].setText(String.valueOf(newScore));
        reorderRowsByRank();
    }

    /**
     * Roll sounds: a six plays player6 for the local player and dice_low for others. The local
     * player crossing 50 plays player50 once per match; e.g. old 46 and new 51 trigger it, old 51
     * does not.
     */
    private void playRollSideEffects(int playerIdx, int oldScore, int newScore, int rolled) {
        if (rolled == 6) {
            if (playerIdx == myPlayerIdx) SoundManager.get(this).play("player6");
            else                          SoundManager.get(this).play("dice_low");
        }
        if (playerIdx == myPlayerIdx && !reached50 && oldScore < 50 && newScore >= 50) {
            reached50 = true;
            SoundManager.get(this).play("player50");
        }
    }

    /**
     * On a new turn, resets the local Hold & Roll total and refreshes BANK. For a valid index it
     * also redraws the label and seats and starts the timer; an out-of-range turn still cancels
     * the old timer.
     */
    @Override public void onTurnChanged(int newTurn, long deadlineMs) {
        if (gameOver) return;
        currentTurn = newTurn; lastTurnDeadlineMs = deadlineMs;
        cancelTurnTimer();
        localTurnScore = 0; awaitingBankDecision = false;
        refreshHoldRollVisibility();
        if (currentTurn < 0 || currentTurn >= players.size()) return;
        refreshTurnLabel(); applyTurnVisuals();
        if (tvYourTurn != null)
            tvYourTurn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.turn_highlight));
        startTurnTimer(currentTurn, deadlineMs);
    }

    /**
     * Only other players' Hold & Roll results are announced here; onUserRollHoldRoll flashes the
     * local player's own. The 820 ms delay lands just after the 800 ms dice spin. A non-bust
     * result with a zero turn score shows nothing.
     */
    @Override public void onHoldRoll(int playerIdx, int rolled, int newTurnScore, boolean bust) {
        if (gameOver) return;
        if (playerIdx != myPlayerIdx) {
            String nm = (playerIdx >= 0 && playerIdx < players.size())
                    ? truncateName(players.get(playerIdx).name) : "Player";
            handler.postDelayed(() -> {
                if (gameOver || isFinishing() || isDestroyed()) return;
                if (bust)          showHoldRollFlash("💥  " + nm + " BUSTED!", 0xFFFF6B6B);
                else if (rolled == 6) showHoldRollFlash("🔥  " + nm + " DOUBLE!  Total +" + newTurnScore, 0xFFFFD166);
                else if (newTurnScore > 0) showHoldRollFlash("🎲  " + nm + " stacking +" + newTurnScore, 0xFFD7E8FF);
            }, 820);
        }
    }

    /**
     * Announces other players' banks. For any valid index it applies the new score to the seat and
     * row, then re-ranks; the local player's bank flash comes from onUserBank.
     */
    @Override public void onHoldBank(int playerIdx, int bankedAmount, int newScore) {
        if (gameOver) return;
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
        reorderRowsByRank();
    }

    /** Logical state for one non-self slot. */
    private enum SlotStatus { NONE, AWAY, OFFLINE, LEFT }

    // ─────────────────────────── Helpers / widgets ─────────────────────────

    @Override
    public void onTurnScoreChanged(int playerIdx, int points) {
        // Only the local player's running total is stored. The chip is redrawn for any player but
        // shows only on the local turn.
        if (gameOver) return;
        if (playerIdx == myPlayerIdx) {
            localTurnScore = points;
        }
        updateTurnScoreChip();
    }

    /**
     * Sets the turn label and the roll button for the current state. Spectators get text only.
     */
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

        // No valid turn yet, so rolling is off.
        if (currentTurn < 0 || currentTurn >= players.size()) {
            tvYourTurn.setText("Connecting…");
            if (btnRoll != null) btnRoll.setEnabled(false);
            return;
        }

        boolean isMe = myPlayerIdx >= 0 && myPlayerIdx < players.size()
                && currentTurn == myPlayerIdx;
        // On the local turn, a player who is out or has left keeps the button disabled. Otherwise
        // the label depends on the mode and on pending points, and the button is enabled unless
        // the network is paused.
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
                btnRoll.setEnabled(!networkPaused);
            }
        } else {
            // Other players' turns get a suffix: (left), (out), or (away) for an offline human.
            // Bots never show away.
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
        // Chance counts arrive per player index and are drawn on the matching seat.
        int total = players.size();
        int slot = slotForPlayer(total, playerIdx);
        if (slot < 0) return;
        renderChanceDots(slot, left);
    }

    @Override
    public void onEliminated(int playerIdx) {
        // Redraws the status frame. If the local player is out, input stops, and after 1.4 s the
        // screen routes to the loss screen unless the game ended in the meantime.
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

    /**
     * Ends the match as a loss. It sets gameOver first so a later finish callback is ignored,
     * saves the outcome, stops the service and opens LossActivity 600 ms later. All extras are
     * computed before the delay.
     */
    private void routeToLossActivity(String endReasonHint) {
        if (gameOver) return;
        gameOver = true;
        cancelTurnTimer();
        hideAllTurnArrows();
        if (btnRoll != null) btnRoll.setEnabled(false);
        releaseVoiceChat();
        LiveGameManager.markEnded(this, "LOSS");

        // The ranking comparator reads elimination and left flags from the engine while it is
        // still set.
        int[] ranking = computeRanking();
        Player topOpp = pickTopOpponent();

        saveMatchOutcome(/* meWon= */ false, topOpp, endReasonHint, ranking);
        GameForegroundService.stop(getApplicationContext());

        int    finalScore    = (myPlayerIdx >= 0 && myPlayerIdx < players.size())
                ? players.get(myPlayerIdx).score : 0;
        // Null when the roster has no other player; the extra then reads Opponent.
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
            // The -1 limit keeps empty trailing fields, so every array has one entry per player.
            // Example: two empty photo urls join to "|", which splits into two empty strings
            // instead of none.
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

        // Sorting boxed indices lets the comparator look up each player's score and flags.
        Arrays_sort(boxed);

        int[] out = new int[boxed.length];
        for (int i = 0; i < boxed.length; i++) out[i] = boxed[i];
        return out;
    }

    /**
     * Order: players still in the match first, then by score descending, then by lower player
     * index. Example: scores [40 out, 70, 70] rank as 1, 2, 0.
     */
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

    /**
     * 1-based rank of the local player. When the player is absent, e.g. myPlayerIdx -1, it returns
     * the last position, the array length.
     */
    private int findMyRank(int[] ranking) {
        for (int i = 0; i < ranking.length; i++) {
            if (ranking[i] == myPlayerIdx) return i + 1;
        }
        return ranking.length;
    }

    /** Parallel pipe-delimited arrays for the leaderboard intent. */
    private String[] buildLeaderboardExtras(int[] ranking) {
        // Each field is joined with '|' in rank order. Names swap '|' for '/' and photo urls drop
        // it, so the separator cannot split one entry in two. Status is LEFT, OUT or ALIVE, with
        // LEFT taking precedence.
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

    /**
     * Highest-scoring other player, eliminated ones included. Ties keep the lower index, and a
     * roster holding only the local player falls back to player 0.
     */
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
        // Only the seat frame changes here; the turn label picks up (left) on its next refresh.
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
        // Voice is released before endGame, which may find the game already over and return.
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

        // The local seat, and players with no status, never show a frame.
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
        // Every redraw replays the pop, even when the status has not changed.
        frame.setAlpha(0f);
        frame.setScaleX(0.6f);
        frame.setScaleY(0.6f);
        frame.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(220L)
                .start();
    }

    /**
     * Status from the engine: NONE for bots or when detached, and LEFT takes priority. An
     * eliminated player shows OFFLINE whether online or not, and an offline player still in the
     * match shows AWAY.
     */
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
        // Hides all seats, rows and frames, then shows one seat and one row per player, so a
        // smaller roster leaves no stale seats.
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
            // slotNames and slotScores are used without null checks, so each bound seat layout
            // must contain them.
            String displayName = (i == myPlayerIdx) ? "You" : truncateName(p.name);
            slotNames[slot].setText(displayName);
            slotScores[slot].setText(String.valueOf(p.score));
            // Three chances are assumed until the engine is attached.
            int chances = (engine != null) ? engine.getChancesLeft(i) : 3;
            renderChanceDots(slot, chances);
            loadAvatarInto(p, slotAvatars[slot]);
            // tap handler — social sheet for the local slot OR
            // the gift sheet for any other player.
            panel.setTag(Integer.valueOf(i));
            // Spectator seats are not tappable. Otherwise tapping your own seat opens chat and
            // tapping another opens the gift sheet for that player; the index is read back from
            // the tag at tap time.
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

            // Rows follow the player index, so player 3 always uses rows[3]. The rank shown starts
            // as the index plus one until reorderRowsByRank runs.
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

        // Runs turn visuals again because the seat mapping may have changed.
        applyTurnVisuals();
    }

    /** Truncate long names so the slot pill stays compact. */
    private String truncateName(String raw) {
        // Names over 10 characters keep 9 and add an ellipsis, e.g. abcdefghijk becomes
        // abcdefghi…; null becomes Player.
        if (raw == null) return "Player";
        if (raw.length() <= 10) return raw;
        return raw.substring(0, 9) + "…";
    }

    /**
     * Always draws three 8 dp dots, filling the first `total` of them; 0 shows three empty dots
     * and 5 shows three filled.
     */
    private void renderChanceDots(int slot, int total) {
        LinearLayout ll = slotChances[slot];
        if (ll == null) return;
        ll.removeAllViews();
        // Density is cut to an int, so on a 2.75x screen a dot is 16 px rather than 22.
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

    /**
     * A null player loads the default avatar; otherwise the name, uid and bot flag go to
     * AvatarUtils.
     */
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
        // No roll after the game, during another roll, without an engine, out of turn, or once the
        // player is out of the match.
        if (gameOver || rolling) return;
        if (engine == null) return;
        // Offline rolls are refused with the network manager's toast.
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
            // Classic mode: the value is picked locally, animated at once and sent to the engine
            // 700 ms later. rolling stays true until then, which blocks double taps. The timer
            // stops here, and the next onTurnChanged starts a new one.
            rolling = true;
            cancelTurnTimer();
            SoundManager.get(this).play("dice");
            // Uniform value from 1 to 6.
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
        // Once attached, the engine's answer wins; before that, the stored playMode decides.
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
        // Both buttons stay disabled during the 700 ms wait. refreshHoldRollVisibility re-enables
        // them after a non-bust roll.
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
                // On a bust the local total is dropped, and the engine receives the bust value.
                localTurnScore = 0;
                updateTurnScoreChip();
                engine.requestHoldRollBust(rolled);
            } else {
                // ── Accumulate path — a 6 counts as 12 ──────────────
                int newPoints = rolled;
                // Example: rolling 4 and then 6 gives a turn total of 4, then 16.
                if (rolled == 6) {
                    newPoints = 12;
                }
                localTurnScore += newPoints;
                updateTurnScoreChip();
                // Flash only for DOUBLE.
                if (rolled == 6) {
                    showHoldRollFlash("🔥  DOUBLE!  +12", 0xFFFFD166);
                }
                // The raw roll is sent, not the doubled points.
                engine.requestHoldRollIntermediate(rolled);
                // Sets up the bank choice, which keeps BANK visible until the next roll, a bank or
                // a turn change.
                awaitingBankDecision = true;
                refreshHoldRollVisibility();
            }
            rolling = false;
        }, 700L);
    }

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
        // An empty roster hides every arrow.
        if (total == 0) { hideAllTurnArrows(); activeTurnArrowSlotId = -1; return; }
        int nextActiveTurnSlotId = -1;
        for (int p = 0; p < total; p++) {
            int slot = slotForPlayer(total, p);
            if (slot < 0) continue;
            // A player out of the match never gets the active ring or arrow, even on their own
            // turn.
            boolean left       = engine != null && (engine.isEliminated(p) || engine.hasLeft(p));
            boolean activeTurn = p == currentTurn && !left;
            if (activeTurn) nextActiveTurnSlotId = slot;
            if (slotRings[slot] != null) {
                slotRings[slot].setActive(activeTurn);
                // Only non-current players' rings are reset to full; the current player's ring is
                // left to the timer.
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
        // Every seat is given the previous active seat so a handoff can animate from it. The field
        // is updated after the loop, so updateTurnArrow still reads the old value.
        for (int slot = 0; slot < slotTurnArrow.length; slot++) {
            updateTurnArrow(slot, slot == nextActiveTurnSlotId, activeTurnArrowSlotId);
        }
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
        // If the same seat is still active, this only makes sure the bounce is running.
        if (activeTurnArrowSlotId == slotId && arrow.getVisibility() == View.VISIBLE) {
            startTurnArrowBounce(arrow); return;
        }
        float startTx = 0f;
        float startTy = -dp(18);
        // On a handoff the arrow starts at the old arrow's screen position; e.g. an old arrow at x
        // 100 and a new one at x 700 give a start translation of -600.
        if (previousActiveSlotId >= 0
                && previousActiveSlotId < slotTurnArrow.length
                && previousActiveSlotId != slotId
                && slotTurnArrow[previousActiveSlotId] != null) {
            ImageView previousArrow = slotTurnArrow[previousActiveSlotId];
            int[] fromLoc = new int[2]; int[] toLoc = new int[2];
            previousArrow.getLocationOnScreen(fromLoc); arrow.getLocationOnScreen(toLoc);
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
        // A handoff takes 360 ms and a first appearance 220 ms; the bounce starts when the slide
        // ends.
        arrow.animate().alpha(1f).translationX(0f).translationY(0f)
                .scaleX(1f).scaleY(1f)
                .setDuration(
                        (previousActiveSlotId >= 0 && previousActiveSlotId != slotId) ? 360 : 220)
                .setInterpolator(new OvershootInterpolator(1.05f))
                .withEndAction(() -> startTurnArrowBounce(arrow))
                .start();
    }

    /**
     * Skips while a bounce is still running, so repeated calls do not restart it.
     */
    private void startTurnArrowBounce(ImageView arrow) {
        if (arrow == null) return;
        Animation cur = arrow.getAnimation();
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
        // Any earlier timer is cancelled first, so only one timer runs at a time.
        cancelTurnTimer();
        lowTimePlayed = false;

        final int total = players.size();
        if (playerIdx < 0 || playerIdx >= total) return;
        int slot = slotForPlayer(total, playerIdx);
        final PlayerSlotView ring = (slot >= 0 && slot < slotRings.length) ? slotRings[slot] : null;

        // Prefer the server clock when the engine is available
        long now = (engine != null) ? engine.serverNowMs() : System.currentTimeMillis();
        long remaining = Math.max(0L, deadlineMs - now);
        // Progress is the fraction of a 60 s turn still left. Example: 25 s left starts at 0.417
        // and animates to 0 over 25000 ms; more than 60 s left still starts at 1.
        final float startProgress = Math.min(1f, Math.max(0f, (float) remaining / 60000f));

        turnTimerAnim = ValueAnimator.ofFloat(startProgress, 0f);
        // At least 50 ms, so an expired deadline still runs and ends.
        turnTimerAnim.setDuration(Math.max(50L, remaining));
        turnTimerAnim.setInterpolator(new LinearInterpolator());

        final TextView countdownTv = (slot >= 0 && slot < slotCountdown.length)
                ? slotCountdown[slot] : null;

        // Hide all other slot countdowns.
        for (int s = 0; s < slotCountdown.length; s++) {
            if (s != slot && slotCountdown[s] != null) slotCountdown[s].setVisibility(View.INVISIBLE);
        }

        // Show and update the countdown number only when 10 s or less remain ("10s".."1s")
        turnTimerAnim.addUpdateListener(a -> {
            if (gameOver || isFinishing() || isDestroyed()) return;
            float p = (float) a.getAnimatedValue();
            if (ring != null) ring.setProgress(p);
            // Milliseconds left are derived as progress times 60000, which matches the clock while
            // the deadline is within 60 s.
            float msLeft = 60000f * p;

            if (countdownTv != null) {
                // Below 350 ms the number hides. Up to 10 s it shows whole seconds rounded up,
                // e.g. 9200 ms shows 10s and 400 ms shows 1s.
                if (msLeft <= 350f) {
                    if (countdownTv.getVisibility() == View.VISIBLE)
                        countdownTv.setVisibility(View.INVISIBLE);
                } else if (msLeft <= 10000f) {
                    int secs = (int) Math.ceil(msLeft / 1000.0);
                    if (secs < 1) secs = 1;
                    String desired = secs + "s";
                    // Text and pop change only when the second changes, not on every frame.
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
            // Under 2 s the ring turns to low time, and the warning sound plays once, on the local
            // player's turn only.
            if (msLeft <= 2000f) {
                if (ring != null) ring.setLowTime(true);
                if (!lowTimePlayed && playerIdx == myPlayerIdx) {
                    lowTimePlayed = true;
                    SoundManager.get(this).play("lowtime");
                }
            }
        });
        // Hides the number when the animation ends on its own. cancelTurnTimer removes this
        // listener before cancelling and hides the numbers itself.
        turnTimerAnim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (countdownTv != null) countdownTv.setVisibility(View.INVISIBLE);
            }
        });
        turnTimerAnim.start();
    }

    /**
     * Listeners are removed before cancel so no end callback runs; then every countdown is hidden
     * directly.
     */
    private void cancelTurnTimer() {
        if (turnTimerAnim != null) {
            turnTimerAnim.removeAllListeners();
            turnTimerAnim.removeAllUpdateListeners();
            turnTimerAnim.cancel();
            turnTimerAnim = null;
        }
        for (TextView tv : slotCountdown) { if (tv != null) tv.setVisibility(View.INVISIBLE); }
    }

    /**
     * Resets every arrow and clears the active seat, so the next turn animates in fresh.
     */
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

    /**
     * Banking needs a Hold & Roll local turn with a positive total and no roll in flight. The
     * total is cleared locally before the engine call, and onHoldBank later delivers the new
     * score.
     */
    private void onUserBank() {
        if (gameOver || rolling) return;
        if (engine == null) return;
        if (networkPaused || NetworkStateManager.isOffline()) {
            NetworkStateManager.requireOnlineOrToast(this);
            return;
        }
        if (myPlayerIdx < 0 || myPlayerIdx >= players.size()) return;
        if (currentTurn != myPlayerIdx) return;
        if (engine.isEliminated(myPlayerIdx) || engine.hasLeft(myPlayerIdx)) return;
        if (!isHoldRollMode()) return;
        if (localTurnScore <= 0) return;

        SoundManager.get(this).play("click");
        cancelTurnTimer();
        int banked = localTurnScore;
        showHoldRollFlash("✅  BANKED +" + banked, 0xFF4AD37C);
        // Reset locally so the turn chip hides immediately.
        localTurnScore = 0; awaitingBankDecision = false;
        updateTurnScoreChip();
        refreshHoldRollVisibility();
        engine.requestHoldRollBank();
        try {
            // Optimistic 50-point cheer for the local player.
            int curScore = players.get(myPlayerIdx).score;
            // Example: a score of 42 plus a bank of 10 reaches 52, so the 50-point sound plays
            // once without waiting for the engine's score.
            if (!reached50 && curScore < 50 && curScore + banked >= 50) {
                reached50 = true;
                SoundManager.get(this).play("player50");
            }
        } catch (Throwable ignored) {}
    }

    /** Updates the chip showing the current unbanked turn score. */
    private void updateTurnScoreChip() {
        if (tvTurnScoreChip == null) return;
        // Hidden in classic mode, off the local turn, and with nothing pending.
        if (!isHoldRollMode()) { tvTurnScoreChip.setVisibility(View.GONE); return; }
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
        // A spectator's roll button is the exit button; it keeps that label.
        if (btnBank == null || btnRoll == null || spectatorMode) return;
        boolean hr = isHoldRollMode();
        // The turn counts as local only while the game runs, the engine is attached and the player
        // is still in the match.
        boolean myTurn = (currentTurn == myPlayerIdx) && myPlayerIdx >= 0
                && !gameOver && engine != null
                && !engine.isEliminated(myPlayerIdx)
                && !engine.hasLeft(myPlayerIdx);
        // Classic mode never shows BANK.
        if (!hr) {
            btnBank.setVisibility(View.GONE);
            return;
        }
        if (myTurn) {
            // BANK appears only after a non-bust roll with points pending. Both buttons are then
            // enabled, and the roll label shortens.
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
        // Uses the same banner as showLiveEventBanner, with the blue chip, the caller's colour and
        // a 1.4 s hold. Either call replaces the other's pending hide.
        if (tvLiveEventBanner == null) return;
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

    /**
     * Shows the final face at once, then spins it three full turns over 800 ms, slowing down. The
     * callback runs after the spin unless the screen is closing.
     */
    private void animateDiceRollingSmooth(final int finalRoll, final Runnable onEnd) {
        if (ivDice == null) return;
        // Clearing first stops an earlier spin.
        ivDice.clearAnimation();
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
                if (isFinishing() || isDestroyed()) return;
                showDiceFace(finalRoll);
                if (onEnd != null) onEnd.run();
            }
        });
        ivDice.startAnimation(rot);
    }

    /**
     * Out-of-range values are clamped, e.g. 0 draws the one face and 7 the six face.
     */
    private void showDiceFace(int rolled) {
        int idx = Math.max(1, Math.min(6, rolled)) - 1;
        ivDice.setImageResource(DICE_FACES[idx]);
    }

    /* =========================================================
       ROLLED BADGE  —  Pop over the slot, then fade out
       ========================================================= */
    private void showRolledBadge(int slotId, int rolled) {
        // Pops the value over a seat: from 0.2x to 1.2x in 220 ms, settles to 1x, holds 900 ms,
        // then fades out in 280 ms.
        if (slotId < 0 || slotId >= slotRolledBadge.length) return;
        TextView badge = slotRolledBadge[slotId]; if (badge == null) return;
        badge.setText(String.valueOf(rolled));
        badge.setBackgroundResource(R.drawable.bg_score_pill);
        badge.setVisibility(View.VISIBLE);
        badge.setScaleX(0.2f); badge.setScaleY(0.2f); badge.setAlpha(1f);
        badge.animate().scaleX(1.2f).scaleY(1.2f).setDuration(220)
                .setInterpolator(new OvershootInterpolator())
                .withEndAction(() -> badge.animate().scaleX(1f).scaleY(1f).setDuration(140)
                        .withEndAction(() -> handler.postDelayed(() -> {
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
        // A large number fades in at 1.1x, then floats 60 px up while fading and shrinking.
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
        // Re-adds rows to llScoreLog in order of score, ties going to the lower index, inside an
        // auto transition so rows slide to their new places. Rank labels follow the new order, and
        // this order uses score only.
        if (llScoreLog == null) return;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) order.add(i);
        order.sort((a, b) -> {
            int diff = players.get(b).score - players.get(a).score;
            if (diff != 0) return diff;
            return Integer.compare(a, b);
        });

        AutoTransition t = new AutoTransition();
        t.setDuration(380);
        TransitionManager.beginDelayedTransition(llScoreLog, t);

        for (int i = 0; i < players.size(); i++) {
            // Only rows currently in the log are removed.
            if (rows[i] != null && rows[i].getParent() == llScoreLog) llScoreLog.removeView(rows[i]);
        }
        int rankNum = 1;
        for (int playerIdx : order) {
            if (rows[playerIdx] == null) continue;
            llScoreLog.addView(rows[playerIdx]);
            if (rowRanks[playerIdx] != null) rowRanks[playerIdx].setText(String.valueOf(rankNum));
            rankNum++;
        }
    }

    /**
     * Ends the match with a winner. It marks the game over once, resolves a valid winner index,
     * saves the outcome and opens the win or loss screen after 1.2 s.
     */
    private void endGame(int winnerIdx) {
        if (gameOver) return;
        gameOver = true;
        cancelTurnTimer();
        hideAllTurnArrows();
        btnRoll.setEnabled(false);

        if (winnerIdx < 0 || winnerIdx >= players.size()) {
            // engine signal with a bad index — derive the winner from current scores
            winnerIdx = deriveWinnerFromScores();
        }
        if (winnerIdx < 0 || winnerIdx >= players.size()) {
            winnerIdx = 0;
        }

        final Player winner = players.get(winnerIdx);
        // A winner index pointing at the local player still counts as a loss if that player left
        // or was eliminated.
        final boolean iWon = winnerIdx == myPlayerIdx
                && !(engine != null && (engine.hasLeft(myPlayerIdx) || engine.isEliminated(myPlayerIdx)));

        LiveGameManager.markEnded(this, iWon ? "WIN" : "LOSS");

        // Capture the ranking before stopping the foreground service.
        int[] rankingEarly = computeRankingWithWinner(winnerIdx);

        saveMatchOutcome(iWon, winner, iWon ? "WIN" : "LOSS", rankingEarly);
        GameForegroundService.stop(getApplicationContext());

        final boolean finalIWon = iWon;
        final Player finalWinner = winner;
        final int finalMyScore = myPlayerIdx >= 0 && myPlayerIdx < players.size()
                ? players.get(myPlayerIdx).score : 0;
        // Build leaderboard data for the result screen using the pre-captured ranking
        final String[] lbData = buildLeaderboardExtras(rankingEarly);
        final int myRank = findMyRank(rankingEarly);

        // Every value is captured before the delay, and the result screen reads them as extras.
        handler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            LiveGameManager.clear(this);
            Intent i;
            if (finalIWon) {
                i = new Intent(this, ResultActivity.class);
                i.putExtra("won", true);
            } else {
                i = new Intent(this, LossActivity.class);
                i.putExtra("endReason", "LOSS");
            }
            i.putExtra("score", finalMyScore);
            i.putExtra("winnerName", finalWinner.name);
            i.putExtra("winnerPhoto", finalWinner.photoUrl == null ? "" : finalWinner.photoUrl);
            i.putExtra("prize", prize);
            i.putExtra("entry_fee", entryFee);
            i.putExtra("match_type", matchType);
            i.putExtra("target_score", targetScore);
            // Leaderboard extras
            i.putExtra("lb_names", lbData[0].split("\\|", -1));
            i.putExtra("lb_scores", lbData[1].split("\\|", -1));
            i.putExtra("lb_photos", lbData[2].split("\\|", -1));
            i.putExtra("lb_status", lbData[3].split("\\|", -1));
            i.putExtra("lb_isMe", lbData[4].split("\\|", -1));
            i.putExtra("myRank", myRank);
            startActivity(i);
            finish();
        }, 1200);
    }

    /**
     * Fallback winner resolution when no valid player index is given. Picks, in
     * order: the highest-scoring NON-eliminated/NON-left player who reached the
     * target score, then the highest-scoring NON-eliminated/NON-left player,
     * then the highest score overall. Returns -1 when the roster is empty.
     */
    private int deriveWinnerFromScores() {
        if (players.isEmpty()) return -1;
        int anyIdx = -1, anyScore = -1;
        int targetIdx = -1, targetScoreLocal = -1;
        int aliveIdx = -1, aliveScore = -1;
        for (int i = 0; i < players.size(); i++) {
            int sc = players.get(i).score;
            boolean gone = engine != null
                    && (engine.hasLeft(i) || engine.isEliminated(i));
            if (sc > anyScore) { anyScore = sc; anyIdx = i; }
            if (!gone && sc > aliveScore) { aliveScore = sc; aliveIdx = i; }
            // Example with target 100: scores [120 eliminated, 90, 105] pick player 2, who is
            // still in and past the target. Without player 2 the pick would be player 1, and if
            // all were out it would be player 0.
            if (!gone && sc >= targetScore && sc > targetScoreLocal) { targetScoreLocal = sc; targetIdx = i; }
        }
        if (targetIdx >= 0) return targetIdx;   // alive winner who actually hit the target
        if (aliveIdx >= 0) return aliveIdx;     // else the best alive player
        return anyIdx;                          // last resort: highest score full stop
    }

    /**
     * Ensures {@code winnerIdx} appears first in the ranking, keeping the order
     * of the other entries.
     */
    private int[] computeRankingWithWinner(int winnerIdx) {
        int[] ranking = computeRanking();
        // Example: ranking [2, 0, 1] with winner 1 becomes [1, 2, 0].
        if (ranking.length > 0 && ranking[0] != winnerIdx) {
            // Move the winner to the top
            List<Integer> fixed = new ArrayList<>();
            fixed.add(winnerIdx);
            for (int r : ranking) if (r != winnerIdx) fixed.add(r);
            for (int i = 0; i < fixed.size(); i++) ranking[i] = fixed.get(i);
        }
        return ranking;
    }

    // ── Firebase ──
    // Single-source match outcome: write ONE MatchHistory for all cases
    private void saveMatchOutcome(boolean won, Player winner, String endReason, int[] ranking) {
        if (historySaved) return;   // guard: prevent double-save
        historySaved = true;

        // Every outcome counts as one match.
        FirebaseHelper.incrementStat("totalMatches", 1L);

        if (won) {
            FirebaseHelper.onMatchWon((ok2, newLevel, levelUp) -> {});

            // 2 % GST is deducted from the win prize only; the deduction is shown
            // in the transaction note.
            int grossPrize = prize;
            // Example: a prize of 250 gives a tax of 5 and credits 245; a prize of 75 gives
            // round(1.5) = 2 and credits 73.
            int taxAmount  = (int) Math.round(grossPrize * 0.02);
            int netPrize   = Math.max(0, grossPrize - taxAmount);

            // A zero net prize credits nothing but still logs the transaction.
            if (netPrize > 0) FirebaseHelper.changeCoins(netPrize, (ok, newBal) -> {});
            FirebaseHelper.addTransaction(new Transaction(
                    "WIN", netPrize, "SUCCESS",
                    matchType.toUpperCase() + " — prize ₹" + grossPrize
                            + " − GST 2% ₹" + taxAmount));
        } else {
            // A loss is logged with the entry fee as its amount; no coins move here.
            FirebaseHelper.addTransaction(new Transaction(
                    "LOSS", entryFee, "SUCCESS", matchType.toUpperCase()));
        }

        List<String> oppNames = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            if (i != myPlayerIdx) oppNames.add(players.get(i).name);
        }

        // The history entry stores the local score and, on a win, the gross prize. The rank comes
        // from the same ranking used for the result screen.
        MatchHistory mh = new MatchHistory(
                won ? "WIN" : "LOSS",
                myPlayerIdx >= 0 && myPlayerIdx < players.size() ? players.get(myPlayerIdx).score : 0,
                won ? prize : 0L, entryFee, matchType, oppNames);
        mh.endReason   = endReason;
        mh.myRank      = findMyRank(ranking);
        mh.totalPlayers = players.size();
        FirebaseHelper.addMatchHistory(mh);

        // Recompute WinRate after increments settle
        handler.postDelayed(() -> {
            // Reads the totals after 500 ms and recomputes the win rate only when both counts
            // exist.
            FirebaseHelper.currentUser().get().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    Long tm = t.getResult().child("totalMatches").getValue(Long.class);
                    Long mw = t.getResult().child("matchesWon").getValue(Long.class);
                    if (tm != null && mw != null) FirebaseHelper.recomputeWinRate(tm, mw);
                }
            });
        }, 500);
    }

    /**
     * A confirmed quit leaves the match and records a QUIT loss; once the game is over, it just
     * closes the screen.
     */
    private void confirmExit() {
        AppDialogs.showQuit(this, 0, () -> {
            if (!gameOver) {
                doQuit();
                routeToLossActivity("QUIT");
            } else finish();
        });
    }

    /**
     * Quits through the engine, then marks the player absent.
     */
    private void doQuit() {
        if (engine != null) engine.quitGame();
        // also ensure player node is cleaned up
        if (engine != null) engine.markAbsent();
    }

    // ── Ranking Sheet ─────────────────────────────────────────────────────────

    private void showRankingSheet(boolean show) {
        // Opening the ranking closes any social sheet. Closing animates the sheet out and hides it
        // at the end.
        if (show && currentSocialSheet != SHEET_NONE) {
            showSocialSheet(SHEET_NONE);
        }
        if (cardRankingSheet == null || vRankingScrim == null) {
            // Layout hasn't inflated these views.
            return;
        }
        if (show) {
            // Raise elevation so the sheet paints OVER every other in-game card
            // (player cards, dice, etc.).
            vRankingScrim.setElevation(dpToPx(40));
            cardRankingSheet.setElevation(dpToPx(50));
            // Show scrim + sheet, then bring them to the very front so they
            // render above every other in-game card in the hierarchy.
            vRankingScrim.setVisibility(View.VISIBLE);
            cardRankingSheet.setVisibility(View.VISIBLE);
            // Starts 60 px low and transparent, then rises and fades in over 280 ms while the
            // scrim fades in over 220 ms.
            cardRankingSheet.setTranslationY(60f);
            cardRankingSheet.setAlpha(0f);
            vRankingScrim.bringToFront();
            cardRankingSheet.bringToFront();
            if (cardRankingSheet.getParent() instanceof android.view.View) {
                ((android.view.View) cardRankingSheet.getParent()).invalidate();
            }
            cardRankingSheet.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(280)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            vRankingScrim.setAlpha(0f);
            vRankingScrim.animate().alpha(1f).setDuration(220).start();
        } else {
            cardRankingSheet.animate()
                    .alpha(0f)
                    .translationY(60f)
                    .setDuration(220)
                    .withEndAction(() -> cardRankingSheet.setVisibility(View.GONE))
                    .start();
            vRankingScrim.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() -> vRankingScrim.setVisibility(View.GONE))
                    .start();
        }
    }

    /**
     * Float density conversion; dp() below rounds to a whole pixel.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    // ── Game Social ───────────────────────────────────────────────────────────
    private void initGameSocial() {
        // For seated players only. It points at the game node, fills header meta once, then starts
        // the live coin, chat and gift listeners.
        if (spectatorMode || gameId == null || gameId.isEmpty()) return;
        gameSocialRef = FirebaseHelper.activeGames().child(gameId);
        chatRef = gameSocialRef.child("chat");
        giftRef = gameSocialRef.child("giftEvents");
        gameSocialRef.get().addOnCompleteListener(t -> {
            if (t.isSuccessful() && t.getResult() != null && !isFinishing() && !isDestroyed()) {
                hydrateGameMetaFromSnapshot(t.getResult());
            }
        });
        observeCoinsLive();
        attachChatFeed();
        attachGiftFeed();
    }

    /**
     * Removes any earlier coin listener before adding the new one, so only one is active.
     */
    private void observeCoinsLive() {
        if (FirebaseHelper.uid() == null) return;
        liveCoinsRef = FirebaseHelper.currentUser().child("coins");
        if (liveCoinsListener != null) liveCoinsRef.removeEventListener(liveCoinsListener);
        liveCoinsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (tvCoinsHeader == null) return;
                Long coins = snapshot.getValue(Long.class);
                tvCoinsHeader.setText(String.valueOf(coins == null ? 0L : coins));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        liveCoinsRef.addValueEventListener(liveCoinsListener);
    }

    /**
     * Listens to the last 80 messages. Initial children arrive while bootstrapped is false and are
     * only appended; the one-shot get() then flips the flag so later messages are announced too.
     */
    private void attachChatFeed() {
        if (chatRef == null) return;
        chatBootstrapped = false;
        chatQuery = chatRef.limitToLast(80);
        chatChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Messages loaded before the initial fetch completes are not announced.
                consumeChatSnapshot(snapshot, chatBootstrapped);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        chatQuery.addChildEventListener(chatChildListener);
        // The flag is set even when the read fails.
        chatQuery.get().addOnCompleteListener(t -> chatBootstrapped = true);
    }

    /**
     * Same pattern for the last 40 gift events. Initial events still go through the credit check
     * but are not animated or announced.
     */
    private void attachGiftFeed() {
        if (giftRef == null) return;
        giftBootstrapped = false;
        giftQuery = giftRef.limitToLast(40);
        giftChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Gifts loaded before the initial fetch completes are not announced.
                consumeGiftSnapshot(snapshot, giftBootstrapped);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        giftQuery.addChildEventListener(giftChildListener);
        giftQuery.get().addOnCompleteListener(t -> giftBootstrapped = true);
    }

    /**
     * Detaches the chat, gift and coin listeners from the same objects they were added to, and
     * cancels the pending banner hide.
     */
    private void cleanupGameSocial() {
        if (chatQuery != null && chatChildListener != null) chatQuery.removeEventListener(chatChildListener);
        if (giftQuery != null && giftChildListener != null) giftQuery.removeEventListener(giftChildListener);
        if (liveCoinsRef != null && liveCoinsListener != null) liveCoinsRef.removeEventListener(liveCoinsListener);
        handler.removeCallbacks(hideLiveBannerRunnable);
    }

    /**
     * Handles one chat child. Unreadable, key-less or already-seen messages are dropped, as is
     * empty non-gift text; the rest are appended. When announcing, it shows a bubble over the
     * sender, bumps the unread count and flashes a banner.
     */
    private void consumeChatSnapshot(DataSnapshot snapshot, boolean notify) {
        GameChatMessage msg = snapshot.getValue(GameChatMessage.class);
        if (msg == null) return;
        msg.id = snapshot.getKey();
        if (TextUtils.isEmpty(msg.id) || seenChatKeys.contains(msg.id)) return;
        if (TextUtils.isEmpty(msg.text) && !"gift".equals(msg.type)) return;
        seenChatKeys.add(msg.id);
        appendChatMessage(msg);

        boolean fromMe = FirebaseHelper.uid() != null && FirebaseHelper.uid().equals(msg.senderUid);
        boolean isGift = "gift".equals(msg.type);

        if (notify && !isGift) {
            // senderIdx is used if it is in range; otherwise the sender is found by uid, and an
            // unknown sender gets no bubble.
            int senderPlayerIdx = msg.senderIdx;
            if (senderPlayerIdx < 0 || senderPlayerIdx >= players.size()) {
                senderPlayerIdx = findPlayerIdxByUid(msg.senderUid);
            }
            if (senderPlayerIdx >= 0) showChatBubbleOverPlayer(senderPlayerIdx, msg.text);
        }
        // Your own messages still get a bubble over your seat, but no banner and no unread bump.
        if (notify && !fromMe && !isGift) {
            if (currentSocialSheet != SHEET_CHAT) {
                unreadChatCount++;
                updateChatActionLabel();
            }
            showLiveEventBanner(safeName(msg.senderName) + ": " + msg.text, false);
        }
        // With chat open, everything counts as read and the list scrolls down.
        if (currentSocialSheet == SHEET_CHAT) {
            unreadChatCount = 0;
            updateChatActionLabel();
            scrollChatToBottom();
        }
    }

    /**
     * Bubble text is cut to 60 characters plus an ellipsis. It pops in, holds 1.7 s and fades
     * upward; cancelling first lets a new message replace one already showing.
     */
    private void showChatBubbleOverPlayer(int playerIdx, String text) {
        if (TextUtils.isEmpty(text)) return;
        int total = players.size();
        int slotId = slotForPlayer(total, playerIdx);
        if (slotId < 0 || slotId >= 6) return;
        TextView bubble = slotChatBubble[slotId];
        if (bubble == null) return;
        bubble.animate().cancel();
        bubble.setText(text.length() > 60 ? text.substring(0, 60) + "\u2026" : text);
        bubble.setVisibility(View.VISIBLE);
        bubble.setAlpha(0f);
        bubble.setScaleX(0.55f);
        bubble.setScaleY(0.55f);
        bubble.setTranslationY(dp(8));
        // Pop in, hold, then fade out upwards.
        bubble.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setInterpolator(new OvershootInterpolator(1.6f))
                .setDuration(260)
                .withEndAction(() -> handler.postDelayed(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    bubble.animate()
                            .alpha(0f)
                            .translationY(-dp(10))
                            .setDuration(220)
                            .withEndAction(() -> bubble.setVisibility(View.INVISIBLE))
                            .start();
                }, 1700))
                .start();
    }

    /**
     * The credit check runs before the seen-key check, so each delivery of an event is checked
     * again, and the receipt written in the transaction limits the credit to once. Only new events
     * arriving after bootstrap are animated and announced.
     */
    private void consumeGiftSnapshot(DataSnapshot snapshot, boolean notify) {
        GiftEvent event = snapshot.getValue(GiftEvent.class);
        if (event == null) return;
        event.id = snapshot.getKey();
        if (TextUtils.isEmpty(event.id)) return;
        applyIncomingGiftCreditIfNeeded(event);
        if (seenGiftKeys.contains(event.id)) return;
        seenGiftKeys.add(event.id);
        if (!notify) return;
        animateGiftTransfer(event);
        showLiveEventBanner(safeName(event.senderName) + " sent " + event.giftEmoji + " "
                + safeName(event.giftLabel) + " to " + safeName(event.receiverName)
                + " \u2022 " + event.coinValue + " coins", true);
    }

    /**
     * True only when the label and coin value match one of the GIFT_PRESETS entries.
     */
    private static boolean isPresetGiftValue(String label, int coins) {
        // Example: Rose at 10 matches; Rose at 20, or an unknown label, does not.
        for (GiftPreset gp : GIFT_PRESETS) {
            if (gp.coins == coins && gp.label.equals(label)) return true;
        }
        return false;
    }

    /**
     * Credits a gift addressed to the current user exactly once, recording a
     * receipt under giftReceipts/{game}/{eventId} inside the same transaction.
     */
    private void applyIncomingGiftCreditIfNeeded(GiftEvent event) {
        String myUid = FirebaseHelper.uid();
        // Credits only a preset-valued gift addressed to this user by someone else.
        if (event == null || TextUtils.isEmpty(myUid) || TextUtils.isEmpty(event.id)) return;
        if (event.coinValue <= 0 || !isPresetGiftValue(event.giftLabel, event.coinValue)) return;
        if (TextUtils.isEmpty(event.receiverUid) || !myUid.equals(event.receiverUid)) return;
        if (myUid.equals(event.senderUid)) return;

        // One-element arrays let the anonymous handler set these flags.
        boolean[] creditedNow = {false};
        boolean[] alreadyApplied = {false};
        // Receipts are grouped by game id, or under global when there is none.
        String receiptScope = TextUtils.isEmpty(gameId) ? "global" : gameId;
        DatabaseReference reference = FirebaseHelper.currentUser();
        // The transaction runs on the whole user node, so the coin change and the receipt commit
        // together. The handler may run more than once, and each run checks the receipt again.
        reference.runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData currentData) {
                MutableData receiptsNode = currentData.child("giftReceipts").child(receiptScope).child(event.id);
                // An existing receipt means this event was already credited, so the data is left
                // as is.
                if (receiptsNode.getValue() != null) {
                    alreadyApplied[0] = true;
                    return com.google.firebase.database.Transaction.success(currentData);
                }
                MutableData coinsNode = currentData.child("coins");
                Long coins = coinsNode.getValue(Long.class);
                // A missing balance counts as 0; e.g. 0 plus a Heart gives 20.
                if (coins == null) coins = 0L;
                coinsNode.setValue(coins + event.coinValue);
                receiptsNode.child("fromUid").setValue(event.senderUid == null ? "" : event.senderUid);
                receiptsNode.child("fromName").setValue(safeName(event.senderName));
                receiptsNode.child("giftLabel").setValue(safeName(event.giftLabel));
                receiptsNode.child("coins").setValue(event.coinValue);
                receiptsNode.child("ts").setValue(System.currentTimeMillis());
                creditedNow[0] = true;
                return com.google.firebase.database.Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // Side effects (header, transaction log, sound, banner) follow only a committed
                // credit that this run made.
                if (!committed || error != null || alreadyApplied[0] || !creditedNow[0]) return;
                Long updatedCoins = currentData == null ? null : currentData.child("coins").getValue(Long.class);
                long newBalance = updatedCoins == null ? 0L : updatedCoins;
                if (tvCoinsHeader != null) tvCoinsHeader.setText(String.valueOf(newBalance));
                FirebaseHelper.addTransactionForUid(myUid,
                        new Transaction("GIFT_RECEIVED", event.coinValue, "SUCCESS",
                                "Received " + safeName(event.giftLabel) + " from " + safeName(event.senderName)));
                SoundManager.get(GameActivity.this).play("coin");
                showLiveEventBanner("You received " + event.giftEmoji + " " + safeName(event.giftLabel)
                        + " from " + safeName(event.senderName) + " \u2022 +" + event.coinValue + " coins", true);
            }
        });
    }

    /**
     * Chat record that Firebase maps from the chat node. Public fields and the implicit
     * no-argument constructor let getValue fill it; the index fields stay -1 when absent.
     */
    public static class GameChatMessage {
        public String id;
        public String type;
        public String senderUid;
        public String senderName;
        public String senderPhoto;
        public String text;
        public String targetUid;
        public String targetName;
        public String giftLabel;
        public int coinValue;
        public int senderIdx = -1;
        public int receiverIdx = -1;
        public long createdAt;
    }

    /**
     * Gift event record, mapped the same way. receiverUid and coinValue drive crediting, and the
     * indices drive the animation.
     */
    public static class GiftEvent {
        public String id;
        public String senderUid;
        public String senderName;
        public String senderPhoto;
        public String receiverUid;
        public String receiverName;
        public String receiverPhoto;
        public String giftLabel;
        public String giftEmoji;
        public int coinValue;
        public int senderIdx = -1;
        public int receiverIdx = -1;
        public long createdAt;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  FIREBASE CHAT + GIFTS
    // ══════════════════════════════════════════════════════════════════════
    private void appendChatMessage(GameChatMessage msg) {
        // Builds one message row in code. Gifts are centred, your own messages sit at the end and
        // others at the start, each with a small name line above a coloured bubble; the row fades
        // in and the list scrolls down.
        if (llChatMessages == null) return;
        clearChatEmptyState();
        boolean mine = FirebaseHelper.uid()!=null && FirebaseHelper.uid().equals(msg.senderUid);
        boolean isGift = "gift".equals(msg.type);

        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        wrap.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        wrap.setPadding(0, dp(4), 0, dp(4));
        wrap.setGravity(isGift ? android.view.Gravity.CENTER_HORIZONTAL : (mine ? android.view.Gravity.END : android.view.Gravity.START));

        android.widget.TextView meta = new android.widget.TextView(this);
        meta.setText(isGift ? "Gift" : safeName(msg.senderName));
        meta.setTextSize(11);
        meta.setTextColor(ContextCompat.getColor(this, R.color.chat_meta_text));
        meta.setPadding(dp(4), 0, dp(4), dp(2));

        android.widget.TextView body = new android.widget.TextView(this);
        body.setText(buildChatText(msg));
        body.setTextSize(13);
        body.setMaxWidth(dp(240));
        body.setPadding(dp(12), dp(8), dp(12), dp(8));

        if (isGift) {
            body.setBackgroundResource(R.drawable.bg_chat_bubble_giftpill);
            body.setTextColor(0xFF1A1200);
        } else if (mine) {
            body.setBackgroundResource(R.drawable.bg_chat_bubble_mine);
            body.setTextColor(0xFFFFFFFF);
        } else {
            body.setBackgroundResource(R.drawable.bg_chat_bubble_theirs);
            body.setTextColor(ContextCompat.getColor(this, R.color.chat_bubble_other_text));
        }

        wrap.addView(meta);
        wrap.addView(body);
        wrap.setAlpha(0f);
        wrap.setTranslationY(dp(10));
        llChatMessages.addView(wrap);
        wrap.animate().alpha(1f).translationY(0f).setDuration(180).start();
        scrollChatToBottom();
    }

    /**
     * Gift text gets a gift emoji prefix, or a default line naming the sender when it is empty;
     * null chat text shows blank.
     */
    private String buildChatText(GameChatMessage msg) {
        if ("gift".equals(msg.type)) {
            return TextUtils.isEmpty(msg.text) ? ("🎁 " + safeName(msg.senderName) + " sent a gift") : ("🎁 " + msg.text);
        }
        return msg.text == null ? "" : msg.text;
    }

    /**
     * Four fixed quick replies on alternating blue and gold chips; a tap sends that text as a chat
     * message at once.
     */
    private void renderQuickReplies() {
        if (llQuickReplies == null) return;
        llQuickReplies.removeAllViews();
        String[] qs = new String[]{"Nice roll 🎲", "My turn 😎", "Well played 👏", "Let's go 🔥"};
        for (int i=0;i<qs.length;i++) {
            String label = qs[i];
            android.widget.TextView chip = new android.widget.TextView(this);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(36));
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            chip.setGravity(android.view.Gravity.CENTER);
            chip.setPadding(dp(12), 0, dp(12), 0);
            chip.setText(label);
            chip.setTextSize(12);
            chip.setTextColor(i % 2 == 0 ? 0xFFD7E8FF : 0xFF1A1200);
            chip.setBackgroundResource(i % 2 == 0 ? R.drawable.bg_modern_chip_blue : R.drawable.bg_modern_chip_gold);
            chip.setOnClickListener(v -> {
                com.telrorix.king.utils.SoundManager.get(this).play("click");
                pressFeedback(v);
                pushChatMessage(label, "chat", null, null, 0, null, myPlayerIdx, -1);
            });
            llQuickReplies.addView(chip);
        }
    }

    /**
     * Rebuilds all preset tiles. A tap stores the preset and rebuilds, so the highlight, compared
     * by identity, moves to it.
     */
    private void renderGiftPresets() {
        if (llGiftAmounts == null) return;
        llGiftAmounts.removeAllViews();
        for (GiftPreset gp : GIFT_PRESETS) {
            android.widget.LinearLayout item = new android.widget.LinearLayout(this);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(dp(78), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(10));
            item.setLayoutParams(lp);
            item.setOrientation(android.widget.LinearLayout.VERTICAL);
            item.setGravity(android.view.Gravity.CENTER);
            item.setPadding(dp(8), dp(10), dp(8), dp(10));

            boolean active = selectedGiftPreset == gp;
            item.setBackgroundResource(active ? R.drawable.bg_modern_amount_selected : R.drawable.bg_modern_outline);

            android.widget.TextView emoji = new android.widget.TextView(this);
            emoji.setText(gp.emoji);
            emoji.setTextSize(22);
            emoji.setGravity(android.view.Gravity.CENTER);

            android.widget.TextView name = new android.widget.TextView(this);
            name.setText(gp.label);
            name.setTextSize(11);
            name.setMaxLines(1);
            name.setGravity(android.view.Gravity.CENTER);
            name.setTextColor(active ? ContextCompat.getColor(this, R.color.text_primary) : ContextCompat.getColor(this, R.color.text_primary));

            android.widget.TextView coins = new android.widget.TextView(this);
            coins.setText(String.valueOf(gp.coins));
            coins.setTextSize(10);
            coins.setMaxLines(1);
            coins.setGravity(android.view.Gravity.CENTER);
            coins.setTextColor(0xFFFFD166);
            coins.setTypeface(coins.getTypeface(), android.graphics.Typeface.BOLD);

            item.addView(emoji);
            item.addView(name);
            item.addView(coins);
            item.setOnClickListener(v -> {
                com.telrorix.king.utils.SoundManager.get(this).play("click");
                pressFeedback(v);
                selectedGiftPreset = gp;
                renderGiftPresets();
                updateGiftSelectionText();
            });
            llGiftAmounts.addView(item);
            item.setAlpha(0f);
            item.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Rebuilds target cards for every other player, bots included, highlighting the selected
     * index. When there are none it shows a note and clears the selection.
     */
    private void refreshGiftTargets() {
        if (llGiftTargets == null) return;
        llGiftTargets.removeAllViews();
        int count = 0;
        for (int i=0;i<players.size();i++) {
            if (i==myPlayerIdx) continue;
            Player p = players.get(i);
            if (p==null) continue;
            count++;

            android.widget.LinearLayout card = new android.widget.LinearLayout(this);
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(dp(86), android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(10));
            card.setLayoutParams(lp);
            card.setOrientation(android.widget.LinearLayout.VERTICAL);
            card.setGravity(android.view.Gravity.CENTER);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            boolean sel = i==selectedGiftPlayerIdx;
            card.setBackgroundResource(sel ? R.drawable.bg_modern_amount_selected : R.drawable.bg_modern_outline);

            android.widget.ImageView avatar = new android.widget.ImageView(this);
            android.widget.LinearLayout.LayoutParams alp = new android.widget.LinearLayout.LayoutParams(dp(46), dp(46));
            avatar.setLayoutParams(alp);
            avatar.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            loadAvatarInto(p.photoUrl, avatar);

            android.widget.TextView name = new android.widget.TextView(this);
            name.setText(truncateName(p.name));
            name.setTextSize(11);
            name.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            name.setGravity(android.view.Gravity.CENTER);
            name.setMaxLines(1);

            android.widget.TextView role = new android.widget.TextView(this);
            role.setText("Player");
            role.setTextSize(9);
            role.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));

            card.addView(avatar); card.addView(name); card.addView(role);
            final int idx = i;
            card.setOnClickListener(v -> {
                com.telrorix.king.utils.SoundManager.get(this).play("click");
                pressFeedback(v);
                selectedGiftPlayerIdx = idx;
                refreshGiftTargets();
                updateGiftSelectionText();
            });
            llGiftTargets.addView(card);
        }
        if (count == 0) {
            android.widget.TextView empty = new android.widget.TextView(this);
            empty.setText("No other players available for gifts");
            empty.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            empty.setTextSize(12);
            llGiftTargets.addView(empty);
            selectedGiftPlayerIdx = -1;
        }
        updateGiftSelectionText();
    }

    /**
     * Preselects the tapped player only if that player is human, has a uid and is not you;
     * otherwise the earlier selection stays.
     */
    private void openGiftSheet(int preferredPlayerIdx) {
        if (spectatorMode) return;
        if (preferredPlayerIdx >= 0 && preferredPlayerIdx < players.size()) {
            Player p = players.get(preferredPlayerIdx);
            if (!p.isBot && !TextUtils.isEmpty(p.uid) && preferredPlayerIdx != myPlayerIdx) {
                selectedGiftPlayerIdx = preferredPlayerIdx;
            }
        }
        refreshGiftTargets();
        showSocialSheet(2);
    }

    /**
     * Writes the selection summary and hint, and enables send only when both a player and a preset
     * are chosen. A selected index outside the roster shows the target as —.
     */
    private void updateGiftSelectionText() {
        if (tvGiftSelectedMeta == null) return;
        String target="—";
        if (selectedGiftPlayerIdx >=0 && selectedGiftPlayerIdx < players.size()) target=safeName(players.get(selectedGiftPlayerIdx).name);
        if (selectedGiftPlayerIdx>=0 && selectedGiftPreset!=null) {
            tvGiftSelectedMeta.setText(selectedGiftPreset.emoji + " " + selectedGiftPreset.label + " → " + target + "  •  " + selectedGiftPreset.coins + " coins");
        } else if (selectedGiftPlayerIdx>=0) {
            tvGiftSelectedMeta.setText("To: " + target + "  •  Pick a gift");
        } else if (selectedGiftPreset!=null) {
            tvGiftSelectedMeta.setText(selectedGiftPreset.emoji + " " + selectedGiftPreset.label + "  •  Pick a player");
        } else {
            tvGiftSelectedMeta.setText("Pick a player & gift to continue");
        }
        if (tvGiftHint != null) {
            tvGiftHint.setText(selectedGiftPlayerIdx>=0 ? ("Selected: " + target) : "Select a player and a gift");
        }
        boolean ready = selectedGiftPlayerIdx>=0 && selectedGiftPreset!=null;
        if (btnSendGift!=null) { btnSendGift.setEnabled(ready); btnSendGift.setAlpha(ready?1f:.55f); }
    }

    /**
     * The chat button shows the unread count when it is positive.
     */
    private void updateChatActionLabel() {
        if (btnQuickChat == null) return;
        btnQuickChat.setText(unreadChatCount>0 ? ("💬 " + unreadChatCount) : "💬");
    }

    /**
     * Sends the trimmed input. On success it clears the box, hides the keyboard and closes the
     * chat sheet 120 ms later if it is still open.
     */
    private void sendLiveChatFromInput() {
        if (etChatMessage == null) return;
        String text=etChatMessage.getText()==null?"":etChatMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "Type a message first", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean ok=pushChatMessage(text, "chat", null, null, 0, null, myPlayerIdx, -1);
        if (ok) {
            etChatMessage.setText("");
            hideKeyboard(etChatMessage);
            // Close the chat sheet shortly after sending.
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (currentSocialSheet == 1) showSocialSheet(0);
            }, 120);
        } else {
            Toast.makeText(this, "Couldn't send message — please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues one message under a new push key and returns true. It returns false when the game is
     * over, chat is not set up, the text is empty, or there is no user or key. Text is cut to 90
     * characters, and the write result is not awaited.
     */
    private boolean pushChatMessage(String text, String type, String targetUid, String targetName, int coinValue, String giftLabel, int senderIdx, int receiverIdx) {
        if (gameOver || chatRef == null || TextUtils.isEmpty(text)) return false;
        if (FirebaseHelper.uid()==null) return false;
        GameChatMessage msg = new GameChatMessage();
        msg.senderUid = FirebaseHelper.uid();
        msg.senderName = currentPlayerName();
        msg.senderPhoto = currentPlayerPhoto();
        msg.text = text.length() > 90 ? text.substring(0, 90) : text;
        msg.type = TextUtils.isEmpty(type) ? "chat" : type;
        msg.targetUid = targetUid;
        msg.targetName = targetName;
        msg.coinValue = coinValue;
        msg.giftLabel = giftLabel;
        msg.createdAt = System.currentTimeMillis();
        msg.senderIdx = senderIdx;
        msg.receiverIdx = receiverIdx;
        String key = chatRef.push().getKey();
        if (TextUtils.isEmpty(key)) return false;
        chatRef.child(key).setValue(msg);
        return true;
    }

    /**
     * Checks the selection and sign-in and disables send, then charges the sender through
     * changeCoins. On success it logs the transaction, pushes the gift event and a gift chat line,
     * updates coins and closes the sheet. A failed charge shows Not enough coins, and
     * updateGiftSelectionText re-enables send.
     */
    private void sendSelectedGift() {
        if (gameOver) return;
        if (selectedGiftPreset==null) { Toast.makeText(this, "Select a gift first", Toast.LENGTH_SHORT).show(); return; }
        if (selectedGiftPlayerIdx<0 || selectedGiftPlayerIdx>=players.size()) { Toast.makeText(this, "Select a player first", Toast.LENGTH_SHORT).show(); return; }
        Player target = players.get(selectedGiftPlayerIdx);
        String fromUid=FirebaseHelper.uid();
        if (TextUtils.isEmpty(fromUid)) { Toast.makeText(this, "Sign in required to send gifts", Toast.LENGTH_SHORT).show(); return; }
        if (btnSendGift!=null) { btnSendGift.setEnabled(false); btnSendGift.setAlpha(.55f); }
        GiftPreset gp=selectedGiftPreset;
        // Bots and receivers without a uid take this branch, which runs the same steps as the
        // branch below.
        if (target.isBot || TextUtils.isEmpty(target.uid)) {
            // Bot or uid-less receiver
            FirebaseHelper.changeCoins(-gp.coins, (ok,newBal) -> {
                updateGiftSelectionText();
                if (!ok) { Toast.makeText(this, "Not enough coins", Toast.LENGTH_SHORT).show(); return; }
                String fromName = currentPlayerName();
                FirebaseHelper.addTransactionForUid(fromUid, new com.telrorix.king.models.Transaction("GIFT_SENT", gp.coins, "SUCCESS", "Sent " + gp.label + " to " + safeName(target.name)));
                pushGiftEvent(target, gp);
                pushChatMessage(fromName + " sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name) + " • " + gp.coins + " coins", "gift", target.uid, target.name, gp.coins, gp.label, myPlayerIdx, selectedGiftPlayerIdx);
                if (tvCoinsHeader!=null) tvCoinsHeader.setText(String.valueOf(newBal));
                com.telrorix.king.utils.SoundManager.get(this).play("coin");
                showLiveEventBanner("You sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name), true);
                showSocialSheet(0);
            });
            return;
        }
        FirebaseHelper.changeCoins(-gp.coins, (ok,newBal) -> {
            updateGiftSelectionText();
            if (!ok) { Toast.makeText(this, "Not enough coins", Toast.LENGTH_SHORT).show(); return; }
            String fromName = currentPlayerName();
            FirebaseHelper.addTransactionForUid(fromUid, new com.telrorix.king.models.Transaction("GIFT_SENT", gp.coins, "SUCCESS", "Sent " + gp.label + " to " + safeName(target.name)));
            pushGiftEvent(target, gp);
            pushChatMessage(fromName + " sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name) + " • " + gp.coins + " coins", "gift", target.uid, target.name, gp.coins, gp.label, myPlayerIdx, selectedGiftPlayerIdx);
            if (tvCoinsHeader!=null) tvCoinsHeader.setText(String.valueOf(newBal));
            com.telrorix.king.utils.SoundManager.get(this).play("coin");
            showLiveEventBanner("You sent " + gp.emoji + " " + gp.label + " to " + safeName(target.name), true);
            showSocialSheet(0);
        });
    }

    /**
     * Pushes the gift event that receivers credit from and every client animates. senderIdx and
     * receiverIdx are the local index and the selected index.
     */
    private void pushGiftEvent(Player target, GiftPreset gp) {
        if (giftRef == null) return;
        GiftEvent ev = new GiftEvent();
        ev.senderUid = FirebaseHelper.uid();
        ev.senderName = currentPlayerName();
        ev.senderPhoto = currentPlayerPhoto();
        ev.receiverUid = target.uid;
        ev.receiverName = safeName(target.name);
        ev.receiverPhoto = target.photoUrl;
        ev.giftLabel = gp.label;
        ev.giftEmoji = gp.emoji;
        ev.coinValue = gp.coins;
        ev.createdAt = System.currentTimeMillis();
        ev.senderIdx = myPlayerIdx;
        ev.receiverIdx = selectedGiftPlayerIdx;
        String key = giftRef.push().getKey();
        if (!TextUtils.isEmpty(key)) giftRef.child(key).setValue(ev);
    }

    /**
     * 0 closes both sheets and the scrim with a fade. 1 or 2 hides the other sheet, shows the
     * scrim and slides the chosen sheet up above it. Opening any sheet also closes the ranking
     * sheet.
     */
    private void showSocialSheet(int sheetType) {
        if (spectatorMode) return;
        currentSocialSheet = sheetType;
        if (sheetType != 0 && cardRankingSheet != null
                && cardRankingSheet.getVisibility() == View.VISIBLE) {
            showRankingSheet(false);
        }
        // Only visible views animate out, so a second close does nothing extra.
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
        if (other != null) other.setVisibility(View.GONE);
        if (vSocialScrim != null) {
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

        // Opening chat clears the unread count; opening gifts refreshes the targets.
        if (sheetType == 1) {
            unreadChatCount = 0;
            updateChatActionLabel();
            scrollChatToBottom();
        } else if (sheetType == 2) {
            refreshGiftTargets();
        }
    }

    /**
     * Runs after layout so positions are measured. Indices fall back to a uid lookup, unknown
     * players use the layer centre, and three passes start 190 ms apart.
     */
    private void animateGiftTransfer(GiftEvent event) {
        if (flGiftFxLayer == null) return;
        flGiftFxLayer.post(() -> {
            if (isFinishing() || isDestroyed()) return;

            int fromIdx = event.senderIdx >= 0 ? event.senderIdx : findPlayerIdxByUid(event.senderUid);
            int toIdx   = event.receiverIdx >= 0 ? event.receiverIdx : findPlayerIdxByUid(event.receiverUid);
            float[] start = locatePlayerCenter(fromIdx);
            float[] end   = locatePlayerCenter(toIdx);

            for (int i = 0; i < 3; i++) {
                final int round = i;
                final GiftEvent passEvent = event;
                handler.postDelayed(() -> runGiftTransferPass(passEvent, start, end, fromIdx, toIdx, round), i * 190L);
            }
        });
    }

    /**
     * One flying gift. The offset dp(12)*(round-1) spreads the three passes -12, 0 and +12 dp
     * sideways, with the outer two raised 12 dp. Each gift grows, flies for 620 ms with a spin,
     * pulses both seats and removes itself; only the last pass shows the coin burst.
     */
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
        float offset = dp(12) * (round - 1);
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
                        if (round == 2) showGiftCoinBurst(end[0], end[1], event.coinValue);
                        gift.animate().scaleX(1.35f).scaleY(1.35f).alpha(0f)
                                .setDuration(220)
                                .withEndAction(() -> flGiftFxLayer.removeView(gift))
                                .start();
                    })
                    .start();
        }).start();
    }

    /**
     * Six sparkles at evenly spaced points between the seats, t = 1/7 to 6/7, started 60 ms apart;
     * each fades upward and removes itself.
     */
    private void spawnSparkleTrail(float[] start, float[] end) {
        if (flGiftFxLayer == null) return;
        int particles = 6;
        for (int i = 0; i < particles; i++) {
            final int idx = i;
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed() || flGiftFxLayer == null) return;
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

    /**
     * Plays the pulse animation on a player's seat; an invalid index does nothing.
     */
    private void pulsePlayerSlot(int playerIdx) {
        int slot = slotForPlayer(players.size(), playerIdx);
        if (slot < 0 || slot >= 6) return;
        View box = slotViews[slot];
        if (box == null) return;
        box.clearAnimation();
        box.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_pulse));
    }

    /**
     * Floating +coins text that rises 50 dp and fades over 700 ms, then removes itself.
     */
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

    /**
     * Centre of a player's avatar, or of the seat, in the fx layer's coordinates, derived from
     * screen positions. Unknown or unmeasured players map to the layer centre.
     */
    private float[] locatePlayerCenter(int playerIdx) {
        if (flGiftFxLayer == null) return new float[]{0f, 0f};
        int[] layerLoc = new int[2];
        flGiftFxLayer.getLocationOnScreen(layerLoc);
        if (playerIdx < 0 || playerIdx >= players.size()) {
            return new float[]{flGiftFxLayer.getWidth() / 2f, flGiftFxLayer.getHeight() / 2f};
        }
        int slot = slotForPlayer(players.size(), playerIdx);
        if (slot < 0 || slot >= 6) return new float[]{flGiftFxLayer.getWidth() / 2f, flGiftFxLayer.getHeight() / 2f};
        View target = slotAvatars[slot] != null ? slotAvatars[slot] : slotViews[slot];
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0) {
            return new float[]{flGiftFxLayer.getWidth() / 2f, flGiftFxLayer.getHeight() / 2f};
        }
        int[] loc = new int[2];
        target.getLocationOnScreen(loc);
        // Example: an avatar at screen (300, 900), 120 px square, with the layer at (0, 200),
        // gives (360, 760).
        return new float[]{loc[0] - layerLoc[0] + target.getWidth() / 2f, loc[1] - layerLoc[1] + target.getHeight() / 2f};
    }

    /**
     * First roster index with this uid, or -1.
     */
    private int findPlayerIdxByUid(String uid) {
        if (TextUtils.isEmpty(uid)) return -1;
        for (int i = 0; i < players.size(); i++) {
            if (uid.equals(players.get(i).uid)) return i;
        }
        return -1;
    }

    /**
     * Banner for chat and gift events on a gold or blue chip. It fades in and hides after 2.4 s,
     * and a new call resets the timer; empty text is ignored.
     */
    private void showLiveEventBanner(String text, boolean gold) {
        if (tvLiveEventBanner == null || TextUtils.isEmpty(text)) return;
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

    /**
     * Adds a tagged placeholder only to an empty list; clearChatEmptyState removes it by that tag.
     */
    private void showChatEmptyState() {
        if (llChatMessages == null || llChatMessages.getChildCount() > 0) return;
        TextView empty = new TextView(this);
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

    /**
     * Posted so the scroll runs after the new row is laid out.
     */
    private void scrollChatToBottom() {
        if (svChatMessages == null) return;
        svChatMessages.post(() -> svChatMessages.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void hideKeyboard(View target) {
        if (target == null) return;
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    /**
     * Falls back to You, and to an empty photo, before players load.
     */
    private String currentPlayerName() {
        if (myPlayerIdx >= 0 && myPlayerIdx < players.size()) return safeName(players.get(myPlayerIdx).name);
        return "You";
    }

    private String currentPlayerPhoto() {
        if (myPlayerIdx >= 0 && myPlayerIdx < players.size()) return players.get(myPlayerIdx).photoUrl;
        return "";
    }

    private String safeName(String name) {
        return TextUtils.isEmpty(name) ? "Player" : name;
    }

    /**
     * Rounds to whole pixels, e.g. 12 dp at density 2.75 gives 33.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Back order: a spectator leaves; an open social sheet closes; then the ranking sheet closes;
     * during a match the quit prompt shows; after it the default runs.
     */
    @Override
    public void onBackPressed() {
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
        // Leaving the screen marks the player absent; onResume marks them present again.
        if (!spectatorMode && !gameOver && engine != null) engine.markAbsent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return the engine is told the player is back, then replays its current state.
        if (!spectatorMode && !gameOver && engine != null) {
            engine.markPresent();
            engine.replayCurrentState();
        }
        renderSoundToggle();
        renderVoiceToggle();
        loadCoinsHeader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Spectators are fed by their own database listener, not the engine.
        if (spectatorMode) {
            return; // spectator uses its own listener
        }
        // Re-register as the engine listener, or attach if there is no engine yet
        if (engine != null) {
            // Reclaims the engine listener that onStop cleared, or attaches if there is no engine
            // yet.
            engine.setListener(this);
        } else {
            attachToEngine();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Engine callbacks are not delivered to this screen while it is stopped.
        if (!spectatorMode && engine != null) {
            engine.setListener(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the mic request code is handled. A grant starts voice chat and turns the mic on if
        // it is off; a denial shows a toast.
        if (requestCode != 4106) return;
        // Activity destroyed ho chuki ho to kuch bhi karna safe nahi
        if (isFinishing() || isDestroyed()) return;
        boolean granted = grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // mic on + voice chat ready; wrapped so failures cannot crash the activity
            try {
                maybeStartVoiceChat();
                if (voiceChatManager != null) {
                    try { voiceChatManager.onMicPermissionGranted(); } catch (Throwable ignored) {}
                }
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
            // Teardown removes every listener and pending post before the activity is destroyed.
            // removeCallbacksAndMessages also drops any delayed result-screen launch still queued.
            NetworkStateManager mgr = NetworkStateManager.get();
            if (mgr != null && networkListener != null) mgr.removeListener(networkListener);
        } catch (Throwable ig) {}
        networkListener = null;
        releaseVoiceChat();
        cleanupGameSocial();
        if (spectatorGameListener != null && gameId != null) {
            FirebaseHelper.activeGames().child(gameId).removeEventListener(spectatorGameListener);
        }
        cancelTurnTimer();
        handler.removeCallbacksAndMessages(null);
        if (!spectatorMode && engine != null) {
            engine.setListener(null);
        }
        // Dropped so no later code reaches the engine through this screen.
        engine = null;
        if (ivDice != null) ivDice.clearAnimation();
        if(quickSettingsDialog!=null &&quickSettingsDialog.isShowing())quickSettingsDialog.dismiss();
        super.onDestroy();
    }

}
