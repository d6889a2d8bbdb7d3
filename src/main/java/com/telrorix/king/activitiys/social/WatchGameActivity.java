/*
 * Runs a read-only spectator screen for one live game stored under FirebaseHelper.activeGames().
 * onCreate reads the game id and code extras and binds the views. It leaves if the id is blank,
 * and otherwise registers a value listener on that game's node. Each snapshot goes through
 * renderSnapshot, which refreshes the code, match type, turn, last roll and status and hands the
 * players node to renderPlayers. A deleted node closes the screen, and a FINISHED status schedules
 * a single delayed close. gameCode is shared between rendering and the copy and share buttons.
 * onDestroy detaches the listener and clears pending handler posts.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Spectator mode for live online games.
 *
 * <p>The room is read-only: the activity only attaches a
 * {@link ValueEventListener} to the game's node under
 * {@code FirebaseHelper.activeGames()} and renders its state.</p>
 */
public class WatchGameActivity extends AppCompatActivity {

    /**
     * The game id is required, while the code is optional and shown as "------" until a snapshot
     * carries one.
     */
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_GAME_CODE = "game_code";

    /**
     * Starts from the intent extra and is replaced by any non-blank gameCode found in a snapshot.
     */
    private String gameId;
    private String gameCode;

    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvCode;
    private TextView tvType;
    private TextView tvTurn;
    private TextView tvLastRoll;
    private TextView tvStatus;
    private TextView tvPlayersCount;
    private LinearLayout llPlayers;

    /**
     * Kept so onDestroy can remove exactly this listener from the same node.
     */
    private ValueEventListener gameListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * FINISHED keeps arriving on every later snapshot, so this flag makes the sound, toast and
     * delayed finish happen only once.
     */
    private boolean autoCloseScheduled = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_game);
        UiUtils.applyDarkSystemBars(this);

        gameId = getIntent().getStringExtra(EXTRA_GAME_ID);
        gameCode = getIntent().getStringExtra(EXTRA_GAME_CODE);

        bindViews();
        animateEntrance();

        // The return skips attachGame, so no listener exists and onDestroy's null check skips
        // removal.
        if (gameId == null || gameId.trim().isEmpty()) {
            SoundHelper.errorToast(this, "Game missing");
            finish();
            return;
        }
        attachGame();
    }

    private void bindViews() {
        tvTitle = findViewById(R.id.tvWatchTitle);
        tvSubtitle = findViewById(R.id.tvWatchSubtitle);
        tvCode = findViewById(R.id.tvWatchCode);
        tvType = findViewById(R.id.tvWatchType);
        tvTurn = findViewById(R.id.tvWatchTurn);
        tvLastRoll = findViewById(R.id.tvWatchLastRoll);
        tvStatus = findViewById(R.id.tvWatchStatus);
        tvPlayersCount = findViewById(R.id.tvWatchPlayersCount);
        llPlayers = findViewById(R.id.llWatchPlayers);

        findViewById(R.id.btnWatchBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            finish();
        });
        findViewById(R.id.btnWatchCopy).setOnClickListener(v -> {
            tap(v); copyCode();
        });
        findViewById(R.id.btnWatchShare).setOnClickListener(v -> {
            tap(v); shareCode();
        });

        if (tvCode != null) {
            tvCode.setText((gameCode == null || gameCode.trim().isEmpty()) ? "------" : gameCode);
        }
    }

    /**
     * The cards fade and rise in a stagger: the code card at 0 ms, info at 80 ms and players at
     * 140 ms.
     */
    private void animateEntrance() {
        View cardCode = findViewById(R.id.cardWatchCode);
        View cardInfo = findViewById(R.id.cardWatchInfo);
        View cardPlayers = findViewById(R.id.cardWatchPlayers);
        if (cardCode != null) {
            cardCode.setAlpha(0f); cardCode.setTranslationY(18f);
            cardCode.animate().alpha(1f).translationY(0f).setDuration(300).start();
        }
        if (cardInfo != null) {
            cardInfo.setAlpha(0f); cardInfo.setTranslationY(22f);
            cardInfo.animate().alpha(1f).translationY(0f)
                    .setStartDelay(80).setDuration(320).start();
        }
        if (cardPlayers != null) {
            cardPlayers.setAlpha(0f); cardPlayers.setTranslationY(26f);
            cardPlayers.animate().alpha(1f).translationY(0f)
                    .setStartDelay(140).setDuration(320).start();
        }
    }

    /**
     * Press feedback shrinks the view to 0.96 over 80 ms, then restores it over 140 ms.
     */
    private void tap(View v) {
        if (v == null) return;
        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                .start();
    }

    private void attachGame() {
        // A ValueEventListener fires with the current value and again on each change, so every
        // update re-renders the whole screen. A missing node means the game is gone, so the screen
        // toasts and closes.
        gameListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snap) {
                if (isFinishing() || isDestroyed()) return;
                if (!snap.exists()) {
                    SoundHelper.infoToast(WatchGameActivity.this, "Game khatam ho gaya");
                    finish();
                    return;
                }
                renderSnapshot(snap);
            }
            // A cancelled listener only shows an error toast, and the last rendered state stays on
            // screen.
            @Override public void onCancelled(@NonNull DatabaseError error) {
                if (isFinishing()) return;
                SoundHelper.errorToast(WatchGameActivity.this, "Live sync failed");
            }
        };
        FirebaseHelper.activeGames().child(gameId).addValueEventListener(gameListener);
    }

    private void renderSnapshot(@NonNull DataSnapshot snap) {
        // The numeric fields are read as Long because of how the database returns whole numbers.
        // Any of these may be null when the node lacks the key.
        String matchType = snap.child("matchType").getValue(String.class);
        String status = snap.child("status").getValue(String.class);
        String code = snap.child("gameCode").getValue(String.class);
        Long currentTurn = snap.child("currentTurn").getValue(Long.class);
        Long winnerIdx = snap.child("winnerIdx").getValue(Long.class);

        if (code != null && !code.trim().isEmpty()) {
            gameCode = code;
            if (tvCode != null) tvCode.setText(code);
        }
        if (tvType != null) tvType.setText(prettyType(matchType));
        if (tvTitle != null) tvTitle.setText(prettyType(matchType) + " live");
        if (tvSubtitle != null) tvSubtitle.setText("Sirf dekh sakte ho, dice roll ya chat nahi kar sakte");

        DataSnapshot lastRoll = snap.child("lastRoll");
        Long lastRollValue = lastRoll.child("value").getValue(Long.class);
        Long lastRollPlayerIdx = lastRoll.child("playerIdx").getValue(Long.class);
        // Counts the child nodes under players, so 1 gives "1 player" and 4 gives "4 players".
        int playerCount = (int) snap.child("players").getChildrenCount();
        if (tvPlayersCount != null) tvPlayersCount.setText(playerCount + (playerCount == 1 ? " player" : " players"));

        // Players are looked up by index key, so a currentTurn of 2 reads players/"2"/name. The
        // text stays "Syncing" when the turn or that name is missing or blank.
        String currentTurnName = "Syncing";
        if (currentTurn != null) {
            String n = snap.child("players").child(String.valueOf(currentTurn.intValue())).child("name").getValue(String.class);
            if (n != null && !n.trim().isEmpty()) currentTurnName = n;
        }
        if (tvTurn != null) tvTurn.setText(currentTurnName);

        // A value of 6 with playerIdx 1 whose name is "Player2" shows "6 by Player2". Without a
        // usable name it shows just "6", and without a value it shows "-".
        if (tvLastRoll != null) {
            if (lastRollValue == null) {
                tvLastRoll.setText("-");
            } else {
                String who = "";
                if (lastRollPlayerIdx != null) {
                    String n = snap.child("players").child(String.valueOf(lastRollPlayerIdx.intValue())).child("name").getValue(String.class);
                    if (n != null && !n.trim().isEmpty()) who = " by " + n;
                }
                tvLastRoll.setText(lastRollValue + who);
            }
        }

        // -1 stands for no known turn, and it never equals a row index because those start at 0.
        renderPlayers(snap.child("players"), currentTurn == null ? -1 : currentTurn.intValue());

        // The winner name falls back to "Winner" when winnerIdx or its name is missing. The
        // delayed finish is cancelled by onDestroy if the user leaves first.
        if ("FINISHED".equals(status)) {
            String winnerName = "Winner";
            if (winnerIdx != null) {
                String n = snap.child("players").child(String.valueOf(winnerIdx.intValue())).child("name").getValue(String.class);
                if (n != null && !n.trim().isEmpty()) winnerName = n;
            }
            if (tvStatus != null) tvStatus.setText("Match finished • Winner: " + winnerName);
            if (!autoCloseScheduled) {
                autoCloseScheduled = true;
                SoundManager.get(this).play("match");
                SoundHelper.infoToast(this, "Match khatam ho gaya — spectator mode band ho raha hai");
                handler.postDelayed(this::finish, 1800);
            }
        } else if (tvStatus != null) {
            tvStatus.setText("Spectator mode active • Live sync on");
        }
    }

    /**
     * The list is rebuilt from scratch on every snapshot. index is the row's position in
     * getChildren() order, and that position is what gets compared with currentTurnIdx.
     */
    private void renderPlayers(DataSnapshot players, int currentTurnIdx) {
        if (llPlayers == null) return;
        llPlayers.removeAllViews();
        int index = 0;
        for (DataSnapshot playerSnap : players.getChildren()) {
            String name = playerSnap.child("name").getValue(String.class);
            String photo = playerSnap.child("photoUrl").getValue(String.class);
            Long score = playerSnap.child("score").getValue(Long.class);
            Boolean bot = playerSnap.child("isBot").getValue(Boolean.class);

            // The row is inflated without attaching, so it takes llPlayers' layout params, then it
            // is added once at the end.
            View row = LayoutInflater.from(this).inflate(R.layout.item_waiting_slot, llPlayers, false);
            ImageView ivAvatar = row.findViewById(R.id.ivWaitAvatar);
            TextView tvName = row.findViewById(R.id.tvWaitName);
            TextView tvRole = row.findViewById(R.id.tvWaitRole);

            tvName.setText(name == null || name.trim().isEmpty() ? "Player" : name);
            StringBuilder role = new StringBuilder();
            // A missing score shows as 0.
            role.append("Score ").append(score == null ? 0 : score);
            if (Boolean.TRUE.equals(bot)) role.append(" • Player");
            if (index == currentTurnIdx) role.append(" • Turn now");
            tvRole.setText(role.toString());
            // Rows are new on every render, so only the current-turn row gets the tint and no
            // reset is needed.
            if (index == currentTurnIdx) {
                tvRole.setTextColor(0xFF7B8CFF);
            }

            loadAvatar(photo, ivAvatar);
            row.setAlpha(0f);
            row.setTranslationY(18f);
            // Each row starts 40 ms after the one before, so the fourth row (index 3) starts after
            // 120 ms.
            row.animate().alpha(1f).translationY(0f).setStartDelay(index * 40L).setDuration(240).start();
            llPlayers.addView(row);
            index += 1;
        }
    }

    /**
     * A blank code gives an error toast, and a null clipboard service skips both the copy and the
     * toast.
     */
    private void copyCode() {
        if (gameCode == null || gameCode.trim().isEmpty()) {
            SoundHelper.errorToast(this, "Code abhi ready nahi hai");
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("game_code", gameCode));
            SoundHelper.infoToast(this, "Code copied");
        }
    }

    /**
     * The code goes out as plain text through a system chooser, so the user picks the target app.
     */
    private void shareCode() {
        if (gameCode == null || gameCode.trim().isEmpty()) {
            SoundHelper.errorToast(this, "Code abhi ready nahi hai");
            return;
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, "Watch this live game using code: " + gameCode);
        startActivity(Intent.createChooser(i, "Share live code"));
    }

    /**
     * null and any unlisted value show "1 VS 1", while "1v2", "1v3" and "1v4" map to their labels.
     */
    private String prettyType(String t) {
        if (t == null) return "1 VS 1";
        switch (t) {
            case "1v2": return "1 VS 2";
            case "1v3": return "1 VS 3";
            case "1v4": return "1 VS 4";
            default: return "1 VS 1";
        }
    }

    private void loadAvatar(String photo, @NonNull ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending post, including the scheduled
     * auto-finish.
     */
    @Override protected void onDestroy() {
        if (gameListener != null && gameId != null) {
            FirebaseHelper.activeGames().child(gameId).removeEventListener(gameListener);
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
