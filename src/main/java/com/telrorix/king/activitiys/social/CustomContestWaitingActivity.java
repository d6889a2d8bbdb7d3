/*
 * Shows the lobby for one custom contest and keeps it in step with the contest's node in Firebase
 * Realtime Database until the match starts or the contest ends. onCreate reads the contest id and
 * two role flags (host, spectator) from the Intent and then attaches a value listener. Each
 * snapshot goes through renderSnapshot, which refreshes the labels, slots, hint and Start button,
 * or closes the screen or moves on to the match screen. Host start and cancel, and joiner leave,
 * go through CustomContestHelper after a confirmation dialog. The `navigated` flag makes sure the
 * match screen is opened at most once, and onDestroy detaches the listener and the dot-animation
 * callbacks.
 */
package com.telrorix.king.activitiys.social;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.utils.AppDialogs;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.utils.social.CustomContestHelper;
import com.telrorix.king.utils.social.SocialHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Waiting screen for a host-created custom contest.
 *
 * <ul>
 *   <li>Host: sees joined slots, game code, "Start Now" button, optional Cancel.</li>
 *   <li>Joiner: read-only view with polite waiting messages.</li>
 *   <li>Spectator: watches the lobby without joining.</li>
 *   <li>Auto-navigates to {@link MatchFoundActivity} (or {@link GameActivity} for spectators)
 *       when status flips to STARTED.</li>
 * </ul>
 */
public class CustomContestWaitingActivity extends AppCompatActivity {

    /**
     * Intent extra keys. The contest id is required, and a null or empty id closes the screen at
     * once. Both boolean flags default to false, so a caller that sets neither opens the joiner
     * view.
     */
    public static final String EXTRA_CONTEST_ID = "contest_id";
    public static final String EXTRA_IS_HOST = "is_host";
    public static final String EXTRA_SPECTATOR_ONLY = "spectator_only";

    /**
     * Filled by bindViews. Most uses null-check these views first, so a layout without an optional
     * button or label still works.
     */
    private View btnCancel, btnStart;
    private TextView tvHeaderTitle, tvHeaderSubtitle, tvJoinedCount, tvHint;
    private TextView tvFmt, tvEntryFee, tvPrize, tvCode;
    private TextView tvStartLabel, tvCancelLabel;
    private LinearLayout llSlots;
    private View dotAnim;

    /**
     * Mirrors the latest snapshot, written by renderSnapshot on every update. The initial values
     * here hold only until the first snapshot arrives. gameCode stays "" until the server supplies
     * a code, and while it is blank copy and share refuse to act.
     */
    private String contestId;
    private String gameCode = "";
    private boolean isHost;
    private boolean spectatorOnly;
    /**
     * Set by both navigate methods before they start an activity. A repeated STARTED snapshot, or
     * the host's start callback arriving after the listener has already seen STARTED, therefore
     * cannot open a second match screen.
     */
    private boolean navigated = false;
    private int maxPlayers, entryFee, prize;
    private boolean freePlay;
    private String matchType;
    private int targetScore = 100;
    private String playMode = "classic";

    /**
     * The listener reference is kept so onDestroy can detach that exact instance. The handler runs
     * on the main thread and drives only the dot animation; onDestroy clears everything posted to
     * it.
     */
    private ValueEventListener contestListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_contest_waiting);
        UiUtils.applyDarkSystemBars(this);

        contestId = getIntent().getStringExtra(EXTRA_CONTEST_ID);
        isHost = getIntent().getBooleanExtra(EXTRA_IS_HOST, false);
        spectatorOnly = getIntent().getBooleanExtra(EXTRA_SPECTATOR_ONLY, false);

        // Views are bound and animated before the id check, so the error toast appears over the
        // laid-out screen rather than a blank one.
        bindViews();
        animateEntrance();
        // Returning here skips attachContestListener, so contestListener stays null and onDestroy
        // has nothing to remove.
        if (contestId == null || contestId.isEmpty()) {
            SoundHelper.errorToast(this, "Missing contest id");
            finish();
            return;
        }
        attachContestListener();
        animateDots();
    }

    /* ── view wiring + entry transitions ───────────────────────── */

    private void bindViews() {
        tvHeaderTitle    = findViewById(R.id.tvWaitTitle);
        tvHeaderSubtitle = findViewById(R.id.tvWaitSubtitle);
        tvJoinedCount    = findViewById(R.id.tvWaitJoined);
        tvHint           = findViewById(R.id.tvWaitHint);
        tvFmt            = findViewById(R.id.tvWaitFmt);
        tvEntryFee       = findViewById(R.id.tvWaitEntry);
        tvPrize          = findViewById(R.id.tvWaitPrize);
        tvCode           = findViewById(R.id.tvWaitCode);
        llSlots          = findViewById(R.id.llWaitSlots);
        btnStart         = findViewById(R.id.btnWaitStart);
        btnCancel        = findViewById(R.id.btnWaitCancel);
        btnCopyCode      = findViewById(R.id.btnWaitCopyCode);
        btnShareCode     = findViewById(R.id.btnWaitShareCode);
        tvStartLabel     = findViewById(R.id.tvWaitStartLabel);
        tvCancelLabel    = findViewById(R.id.tvWaitCancelLabel);
        dotAnim          = findViewById(R.id.tvWaitDots);

        // The host flag takes precedence over the spectator flag in the title and subtitle. The
        // cancel label, by contrast, checks the spectator flag first.
        tvHeaderTitle.setText(isHost ? "Waiting for players"
                : (spectatorOnly ? "Watching contest lobby" : "Waiting for host"));
        tvHeaderSubtitle.setText(isHost
                ? "Share the code or wait for invites to convert into joiners."
                : (spectatorOnly
                ? "Spectator mode on — contest start hote hi live board khul jayega."
                : "Host room me ho — start hote hi match khul jayega."));

        if (tvStartLabel != null) tvStartLabel.setText(isHost ? "Start Now" : "Waiting…");
        if (tvCancelLabel != null) tvCancelLabel.setText(spectatorOnly
                ? "Close" : (isHost ? "Cancel" : "Leave"));

        // The Start button is shown only to a host who is not spectating. It starts disabled at
        // 55% alpha, and renderSnapshot enables it once at least two players have joined.
        if (btnStart != null) {
            btnStart.setVisibility(isHost && !spectatorOnly ? View.VISIBLE : View.GONE);
            btnStart.setEnabled(false);
            btnStart.setAlpha(0.55f);
        }
        // The toolbar back button, the Cancel button and the system back key (onBackPressed) all
        // go through confirmExit, so leaving always asks first.
        findViewById(R.id.btnWaitBack).setOnClickListener(v -> confirmExit());
        if (btnStart    != null) btnStart.setOnClickListener(v -> { tap(v); handleStart(); });
        if (btnCancel   != null) btnCancel.setOnClickListener(v -> { tap(v); confirmExit(); });
        if (btnCopyCode != null) btnCopyCode.setOnClickListener(v -> { tap(v); copyCode(); });
        if (btnShareCode!= null) btnShareCode.setOnClickListener(v -> { tap(v); shareCode(); });
    }

    /**
     * Staggered entrance. Each block starts transparent and shifted (the header from 16px above,
     * the others from 20–24px below) and slides in over 380 ms. Start delays of 0, 80, 140, 200
     * and 280 ms make the blocks cascade from top to bottom. Blocks missing from the layout are
     * skipped.
     */
    private void animateEntrance() {
        View header = findViewById(R.id.waitHeader);
        View card   = findViewById(R.id.cardWaitInfo);
        View code   = findViewById(R.id.cardWaitCode);
        View slots  = findViewById(R.id.cardWaitSlots);
        View buttons= findViewById(R.id.llWaitButtons);
        if (header != null) {
            header.setAlpha(0f); header.setTranslationY(-16f);
            header.animate().alpha(1f).translationY(0f).setDuration(380).start();
        }
        if (card != null) {
            card.setAlpha(0f); card.setTranslationY(20f);
            card.animate().alpha(1f).translationY(0f).setStartDelay(80).setDuration(380).start();
        }
        if (code != null) {
            code.setAlpha(0f); code.setTranslationY(22f);
            code.animate().alpha(1f).translationY(0f).setStartDelay(140).setDuration(380).start();
        }
        if (slots != null) {
            slots.setAlpha(0f); slots.setTranslationY(24f);
            slots.animate().alpha(1f).translationY(0f).setStartDelay(200).setDuration(380).start();
        }
        if (buttons != null) {
            buttons.setAlpha(0f); buttons.setTranslationY(24f);
            buttons.animate().alpha(1f).translationY(0f).setStartDelay(280).setDuration(380).start();
        }
    }

    /**
     * A Runnable that re-posts itself every 500 ms and picks its frame with step % 3: step 0 shows
     * ".", 1 shows "..", 2 shows "..." and 3 wraps back to ".". It stops once the activity is
     * finishing or destroyed, and onDestroy also removes any pending post.
     */
    private void animateDots() {
        if (dotAnim == null) return;
        handler.post(new Runnable() {
            int step = 0;
            final String[] frames = new String[]{".", "..", "..."};
            @Override public void run() {
                if (isFinishing() || isDestroyed()) return;
                if (dotAnim instanceof TextView)
                    ((TextView) dotAnim).setText(frames[step % 3]);
                step++;
                handler.postDelayed(this, 500);
            }
        });
    }

    /**
     * Press feedback only: the view shrinks to 96% over 80 ms, then an end action restores it over
     * 140 ms. Callers run their action straight after, without waiting for the animation.
     */
    private void tap(View v) {
        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80)
                .withEndAction(() ->
                        v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
    }

    /* ── live listener ─────────────────────────────────────────── */

    private void attachContestListener() {
        // onDataChange delivers the current value once on attach and again on every change. A node
        // that no longer exists means the contest was removed, so the screen closes.
        contestListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                if (isFinishing() || isDestroyed()) return;
                if (!snap.exists()) {
                    SoundHelper.errorToast(CustomContestWaitingActivity.this, "Contest no longer exists");
                    finish();
                    return;
                }
                renderSnapshot(snap);
            }
            // A cancelled listener gets no further updates, so the user is told and the screen
            // closes instead of showing a stale snapshot.
            @Override public void onCancelled(DatabaseError error) {
                if (isFinishing() || isDestroyed()) return;
                SoundHelper.errorToast(CustomContestWaitingActivity.this, "Contest updates stopped");
                finish();
            }
        };
        // Same node path that onDestroy uses to detach this listener.
        SocialHelper.customContest(contestId).addValueEventListener(contestListener);
    }

    /**
     * Reads every field fresh on each snapshot. Labels are updated first, then terminal states are
     * checked before the slots are rebuilt, so a screen about to close does no extra inflation.
     */
    private void renderSnapshot(DataSnapshot snap) {
        matchType  = snap.child("matchType").getValue(String.class);
        Integer mp = snap.child("maxPlayers").getValue(Integer.class);
        Integer ef = snap.child("entryFee").getValue(Integer.class);
        Integer pz = snap.child("prize").getValue(Integer.class);
        Boolean fp = snap.child("freePlay").getValue(Boolean.class);
        Integer ts = snap.child("targetScore").getValue(Integer.class);
        String  pm = snap.child("playMode").getValue(String.class);
        // Constants.sanitizePlayMode normalises the raw value, including null, before it is stored
        // and passed on to the match screen.
        playMode   = Constants.sanitizePlayMode(pm);
        String st  = snap.child("status").getValue(String.class);
        String gid = snap.child("gameId").getValue(String.class);
        String hostUid  = snap.child("hostUid").getValue(String.class);
        String hostName = snap.child("hostName").getValue(String.class);
        String code     = snap.child("gameCode").getValue(String.class);

        // Defaults for missing fields: 2 players, fee 0, prize 0, not free play, and target 100,
        // which then goes through sanitizeTarget.
        maxPlayers = mp == null ? 2 : mp;
        entryFee   = ef == null ? 0 : ef;
        prize      = pz == null ? 0 : pz;
        freePlay   = fp != null && fp;
        targetScore= Constants.sanitizeTarget(ts == null ? 100 : ts);
        gameCode   = code == null ? "" : code;

        if (tvFmt != null) tvFmt.setText(prettyType(matchType));
        // With freePlay set, both amounts read "FREE" whatever their stored values.
        if (tvEntryFee != null) tvEntryFee.setText(freePlay ? "FREE" : String.valueOf(entryFee));
        if (tvPrize != null)    tvPrize.setText(freePlay ? "FREE" : String.valueOf(prize));
        if (tvCode != null)     tvCode.setText(gameCode.isEmpty() ? "------" : gameCode);

        if (!isHost && hostName != null && tvHeaderSubtitle != null) {
            tvHeaderSubtitle.setText(spectatorOnly
                    ? "Watching " + hostName + "'s contest lobby — start hote hi live view khul jayega"
                    : "Waiting for " + hostName + " to start…");
        }

        // FINISHED and CANCELLED both close the screen with the same toast text.
        if ("FINISHED".equals(st) || "CANCELLED".equals(st)) {
            SoundHelper.infoToast(this, "Contest cancelled by host");
            finish();
            return;
        }
        // STARTED alone is not enough: a null or empty gameId falls through, and the lobby keeps
        // rendering until a snapshot carries the id.
        if ("STARTED".equals(st) && gid != null && !gid.isEmpty()) {
            if (spectatorOnly) {
                navigateToSpectatorMatch(gid);
            } else {
                navigateToMatch(gid);
            }
            return;
        }

        renderSlots(snap.child("joined"), hostUid);
        // Example: maxPlayers 4 with 3 children under "joined" shows "3 / 4 joined", picks the
        // host's middle hint (at least 2 but under the maximum) and enables Start.
        int joinedCount = (int) snap.child("joined").getChildrenCount();
        if (tvJoinedCount != null) {
            tvJoinedCount.setText(joinedCount + " / " + maxPlayers + " joined");
        }
        if (tvHint != null) {
            // Host hint thresholds: fewer than 2 joined, then fewer than maxPlayers, then full.
            // With maxPlayers 2 and 2 joined, the "All slots filled" branch is chosen.
            if (isHost) {
                if (joinedCount < 2) tvHint.setText("Code share karo ya kisi player ke join karne ka wait karo…");
                else if (joinedCount < maxPlayers)
                    tvHint.setText("Chaaho to abhi start karo, ya aur players ka wait karo.");
                else tvHint.setText("All slots filled — start the match!");
            } else {
                tvHint.setText(spectatorOnly
                        ? (joinedCount == 0
                        ? "Lobby ready hai — players join karte hi yahan live update aayega."
                        : "Spectator mode active — host start karega to match auto-open ho jayega.")
                        : "Host match kabhi bhi start kar sakta hai.");
            }
        }

        if (isHost && btnStart != null) {
            // Start needs at least two joined entries. The host's own entry counts toward this
            // only if it is stored under "joined".
            boolean canStart = joinedCount >= 2; // at least 1v1
            btnStart.setEnabled(canStart);
            btnStart.setAlpha(canStart ? 1f : 0.55f);
        }
        // A joiner whose uid is no longer under "joined" is treated as having left and is closed
        // out. A null uid skips the check, and hosts and spectators are never closed this way.
        if (!isHost && !spectatorOnly) {
            String myUid = FirebaseHelper.uid();
            if (myUid != null && !snap.child("joined").child(myUid).exists()) {
                SoundHelper.infoToast(this, "You left the contest");
                finish();
            }
        }
    }

    /**
     * Clears and rebuilds every row on each snapshot, one row per joined child in snapshot order.
     * The host row reads "You · Host" or "Host", and other rows read "You" or "Joined by
     * invite/code". Row i fades in after i × 60 ms.
     */
    private void renderSlots(DataSnapshot joined, String hostUid) {
        if (llSlots == null) return;
        llSlots.removeAllViews();
        int count = 0;
        String myUid = FirebaseHelper.uid();
        for (DataSnapshot ds : joined.getChildren()) {
            String uid  = ds.getKey();
            String name = ds.child("name").getValue(String.class);
            String photo= ds.child("photo").getValue(String.class);

            View row = LayoutInflater.from(this).inflate(R.layout.item_waiting_slot, llSlots, false);
            ImageView ivAvatar = row.findViewById(R.id.ivWaitAvatar);
            TextView tvName    = row.findViewById(R.id.tvWaitName);
            TextView tvRole    = row.findViewById(R.id.tvWaitRole);

            tvName.setText(name == null ? "Player" : name);
            boolean isMe  = myUid != null && myUid.equals(uid);
            boolean isHostRow = hostUid != null && hostUid.equals(uid);
            if (isHostRow) {
                tvRole.setText(isMe ? "You · Host" : "Host");
            } else {
                tvRole.setText(isMe ? "You" : "Joined by invite/code");
            }
            loadAvatar(photo, ivAvatar);

            row.setAlpha(0f);
            row.setTranslationY(20f);
            row.animate().alpha(1f).translationY(0f).setStartDelay(count * 60L).setDuration(280).start();

            llSlots.addView(row);
            count++;
        }
        // Empty placeholders for remaining slots
        for (int i = count; i < maxPlayers; i++) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_waiting_slot, llSlots, false);
            ImageView ivAvatar = row.findViewById(R.id.ivWaitAvatar);
            TextView tvName    = row.findViewById(R.id.tvWaitName);
            TextView tvRole    = row.findViewById(R.id.tvWaitRole);
            ivAvatar.setImageResource(R.drawable.ic_profile_placeholder);
            ivAvatar.setAlpha(0.45f);
            tvName.setText("Waiting…");
            tvName.setAlpha(0.6f);
            tvRole.setText("Empty slot");
            tvRole.setAlpha(0.5f);

            row.setAlpha(0f);
            row.setTranslationY(20f);
            row.animate().alpha(1f).translationY(0f).setStartDelay(i * 60L).setDuration(280).start();
            llSlots.addView(row);
        }
    }

    /**
     * Maps the stored matchType code to a label. Null or any unlisted value, including "1v1",
     * shows "1 VS 1".
     */
    private String prettyType(String t) {
        if (t == null) return "1 VS 1";
        switch (t) {
            case "1v2": return "1 VS 2";
            case "1v3": return "1 VS 3";
            case "1v4": return "1 VS 4";
            default:    return "1 VS 1";
        }
    }

    /* ── actions ───────────────────────────────────────────────── */

    private void handleStart() {
        // The confirm dialog's positive action disables Start first, so repeated taps cannot fire
        // startContest again while it is pending. On success, the returned string is the game id
        // and navigation follows. On failure, it is the error text (or a fallback when null) and
        // the button is re-enabled.
        if (!isHost) return;
        SoundManager.get(this).play("click");
        AppDialogs.ChoiceConfig cfg = new AppDialogs.ChoiceConfig();
        cfg.title = "Start match?";
        cfg.message = "Once started the match begins immediately for all joined players.";
        cfg.positiveLabel = "Start now";
        cfg.negativeLabel = "Wait";
        cfg.iconRes = R.drawable.ic_dice;
        cfg.iconTint = -10496;
        cfg.onPositive = () -> {
            if (btnStart != null) { btnStart.setEnabled(false); btnStart.setAlpha(0.55f); }
            CustomContestHelper.startContest(contestId, (ok, gameIdOrMsg) -> {
                if (isFinishing() || isDestroyed()) return;
                if (ok) {
                    SoundManager.get(this).play("match");
                    navigateToMatch(gameIdOrMsg);
                } else {
                    SoundHelper.errorToast(this, gameIdOrMsg == null ? "Failed to start" : gameIdOrMsg);
                    if (btnStart != null) { btnStart.setEnabled(true); btnStart.setAlpha(1f); }
                }
            });
        };
        AppDialogs.showChoice(this, cfg);
    }

    /**
     * Joiners and the host go through MatchFoundActivity with the contest settings taken from the
     * latest snapshot. finish() removes the waiting screen, so back from the match does not return
     * to this lobby.
     */
    private void navigateToMatch(String gameId) {
        if (navigated) return;
        navigated = true;
        Intent i = new Intent(this, MatchFoundActivity.class);
        i.putExtra("game_id", gameId);
        i.putExtra("match_type", matchType);
        i.putExtra("contest_id", contestId);
        i.putExtra("entry_fee", entryFee);
        i.putExtra("prize", prize);
        i.putExtra("free_play", freePlay);
        i.putExtra("target_score", targetScore);
        i.putExtra("play_mode",   playMode);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Spectators skip MatchFoundActivity and open GameActivity directly, with spectator_mode true
     * and the game code added. The other extras match navigateToMatch's except the target score
     * and play mode, which both methods send.
     */
    private void navigateToSpectatorMatch(String gameId) {
        if (navigated) return;
        navigated = true;
        Intent i = new Intent(this, GameActivity.class);
        i.putExtra("game_id", gameId);
        i.putExtra("match_type", matchType);
        i.putExtra("contest_id", contestId);
        i.putExtra("entry_fee", entryFee);
        i.putExtra("prize", prize);
        i.putExtra("free_play", freePlay);
        i.putExtra("game_code", gameCode);
        i.putExtra("spectator_mode", true);
        i.putExtra("target_score", targetScore);
        i.putExtra("play_mode", playMode);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Assigned in bindViews along with the other views. Their click listeners are set only when
     * the layout contains them.
     */
    private View btnCopyCode, btnShareCode;

    /**
     * A blank or whitespace-only code is rejected with a toast. The copy and its confirmation
     * toast happen only when the clipboard service is available.
     */
    private void copyCode() {
        if (gameCode == null || gameCode.trim().isEmpty()) {
            SoundHelper.errorToast(this, "Code abhi ready nahi hai");
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("contest_code", gameCode));
            SoundHelper.infoToast(this, "Code copied");
        }
    }

    /**
     * Sends the code as plain text through the system chooser, so the user picks the target app.
     */
    private void shareCode() {
        if (gameCode == null || gameCode.trim().isEmpty()) {
            SoundHelper.errorToast(this, "Code abhi ready nahi hai");
            return;
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, "Join my custom contest using code: " + gameCode);
        startActivity(Intent.createChooser(i, "Share contest code"));
    }

    /**
     * The dialog wording follows the role. Spectators get a non-danger "Close" prompt, while host
     * and joiner get a danger-styled prompt with refund wording. Confirming runs doExit.
     */
    private void confirmExit() {
        SoundManager.get(this).play("cancel");
        AppDialogs.ChoiceConfig cfg = new AppDialogs.ChoiceConfig();
        if (spectatorOnly) {
            cfg.title = "Close watcher view?";
            cfg.message = "You will stop spectating this contest.";
            cfg.positiveLabel = "Close";
            cfg.negativeLabel = "Stay";
            cfg.iconRes = R.drawable.ic_eye;
            cfg.iconTint = -8680193;
            cfg.danger = false;
        } else {
            cfg.title = isHost ? "Cancel contest?" : "Leave contest?";
            cfg.message = isHost
                    ? "All entry fees will be refunded to joined players."
                    : "Your entry fee will be refunded.";
            cfg.positiveLabel = isHost ? "Cancel contest" : "Leave";
            cfg.negativeLabel = "Stay";
            cfg.iconRes = R.drawable.ic_warning;
            cfg.iconTint = -38037;
            cfg.danger = true;
        }
        cfg.onPositive = this::doExit;
        AppDialogs.showChoice(this, cfg);
    }

    /**
     * Spectators just close, with no server call. The host cancels the contest and a joiner leaves
     * it. In both callbacks the helper's message is shown and the screen finishes whatever `ok`
     * is.
     */
    private void doExit() {
        if (spectatorOnly) {
            finish();
            return;
        }
        if (isHost) {
            CustomContestHelper.cancelContest(contestId, (ok, msg) -> {
                if (!isFinishing()) SoundHelper.infoToast(this, msg);
                finish();
            });
        } else {
            CustomContestHelper.leaveContest(contestId, (ok, msg) -> {
                if (!isFinishing()) SoundHelper.infoToast(this, msg);
                finish();
            });
        }
    }

    /* ── helpers ───────────────────────────────────────────────── */

    private void loadAvatar(String photo, ImageView target) {
        // Delegates to AvatarUtils, passing the photo value exactly as read from the snapshot.
        AvatarUtils.loadAvatar(target, photo);
    }

    /**
     * Does not call super, so the system back key never closes the screen without the confirmation
     * dialog.
     */
    @Override public void onBackPressed() { confirmExit(); }

    /**
     * Detaches the listener from the same contest node it was attached to, so no snapshot reaches
     * a destroyed activity, and drops every pending dot-animation post.
     */
    @Override protected void onDestroy() {
        if (contestListener != null && contestId != null) {
            SocialHelper.customContest(contestId).removeEventListener(contestListener);
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
