/*
 * Shows the pre-match screen. It reads match settings from the Intent and lists the other players
 * from a single read of activeGames/<gameId>/players. After 800ms it opens a popup that counts
 * 3-2-1 and then launches GameActivity with the same settings. The fields filled in onCreate are
 * forwarded unchanged by goToGame. One main-thread handler runs the delayed popup and the
 * countdown ticks and is cleared in onDestroy, and the transitioned flag keeps goToGame from
 * launching more than once. The system back key is ignored, so only the on-screen back button
 * leaves early.
 */
package com.telrorix.king.activitiys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class MatchFoundActivity extends AppCompatActivity {

    /**
     * The initial values for playMode and targetScore are overwritten in onCreate with the
     * sanitized Intent values.
     */
    private String gameId, matchType, playMode = "classic";
    private int entryFee, prize, targetScore = 100;
    private boolean freePlay;

    // Header
    private TextView tvCount, tvEntryFeeText;

    // Popup (FrameLayout — container for text + pulse background)
    private View popupOverlay;
    private FrameLayout flCountdown;
    private View vCountdownPulse;

    // Player card
    private ImageView ivPlayerAvatar;
    private TextView  tvPlayerScore;

    // Opponents (up to 4 slots for 5 players)
    private final LinearLayout[] slots             = new LinearLayout[4];
    private final ImageView[]    slotAvatars       = new ImageView[4];
    private final TextView[]     slotNames         = new TextView[4];
    private final TextView[]     slotScores        = new TextView[4];
    private       TextView       tvOppCount;

    /**
     * Bound to the main looper so the posted popup and countdown runnables can touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only in goToGame. The countdown runnable checks it too, so no tick runs after the
     * launch.
     */
    private boolean transitioned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_found);
        UiUtils.applyDarkSystemBars(this);

        gameId    = getIntent().getStringExtra("game_id");
        matchType = getIntent().getStringExtra("match_type");
        entryFee  = getIntent().getIntExtra("entry_fee", 0);
        prize     = getIntent().getIntExtra("prize", 0);
        freePlay  = getIntent().getBooleanExtra("free_play", false);
        targetScore = Constants.sanitizeTarget(getIntent().getIntExtra("target_score", 100));
        playMode    = Constants.sanitizePlayMode(getIntent().getStringExtra("play_mode"));

        bindViews();

        if (tvEntryFeeText != null) {
            if (freePlay || entryFee == 0) tvEntryFeeText.setText("FREE PLAY");
            else                            tvEntryFeeText.setText("Entry " + entryFee + " • Prize " + prize);
        }
        // Popup stays hidden until the countdown starts.
        if (popupOverlay != null) popupOverlay.setVisibility(View.GONE);

        // Player loading is asynchronous and independent of the countdown. The game starts on
        // schedule even if the read is slow or fails. Timeline: popup and "3" at 800ms, "2" at
        // 1800ms, "1" at 2800ms, launch at 3800ms.
        loadPlayersFromGame();
        animateContentEntrance();

        // Popup with pulsing 3-2-1 countdown
        handler.postDelayed(this::showCountdownPopup, 800);
    }

    private void bindViews() {
        tvCount          = findViewById(R.id.tvCountdown);
        flCountdown      = findViewById(R.id.flCountdown);
        vCountdownPulse  = findViewById(R.id.vCountdownPulse);
        popupOverlay     = findViewById(R.id.flPopupOverlay);
        ivPlayerAvatar   = findViewById(R.id.ivPlayerAvatar);
        tvPlayerScore    = findViewById(R.id.tvPlayerScore);
        tvEntryFeeText   = findViewById(R.id.tvEntryFeeText);
        tvOppCount       = findViewById(R.id.tvOppCount);

        slots[0] = findViewById(R.id.slotBot1);
        slots[1] = findViewById(R.id.slotBot2);
        slots[2] = findViewById(R.id.slotBot3);
        slots[3] = findViewById(R.id.slotBot4);

        slotAvatars[0] = findViewById(R.id.ivBot1Avatar);
        slotAvatars[1] = findViewById(R.id.ivBot2Avatar);
        slotAvatars[2] = findViewById(R.id.ivBot3Avatar);
        slotAvatars[3] = findViewById(R.id.ivBot4Avatar);

        slotNames[0] = findViewById(R.id.tvBot1Name);
        slotNames[1] = findViewById(R.id.tvBot2Name);
        slotNames[2] = findViewById(R.id.tvBot3Name);
        slotNames[3] = findViewById(R.id.tvBot4Name);

        slotScores[0] = findViewById(R.id.tvBot1Score);
        slotScores[1] = findViewById(R.id.tvBot2Score);
        slotScores[2] = findViewById(R.id.tvBot3Score);
        slotScores[3] = findViewById(R.id.tvBot4Score);

        View back = findViewById(R.id.ivBack);
        if (back != null) back.setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            finish();
        });
    }

    /** Slide-up entrance for the player card and opponents card. */
    private void animateContentEntrance() {
        View hero = findViewById(R.id.cardHero);
        View opps = findViewById(R.id.cardOpponents);
        if (hero != null) {
            hero.setAlpha(0f);
            // These offsets are raw pixels, not dp, so the slide distance looks shorter on denser
            // screens.
            hero.setTranslationY(26f);
            hero.animate().alpha(1f).translationY(0f).setDuration(420).start();
        }
        if (opps != null) {
            opps.setAlpha(0f);
            opps.setTranslationY(32f);
            opps.animate().alpha(1f).translationY(0f).setStartDelay(120).setDuration(420).start();
        }
    }

    /** Expected opponent count derived from match type. */
    private int expectedOpponentCount() {
        // Subtracts the user from the player count for the match type; Math.max keeps the result
        // at zero or above.
        return Math.max(0, Constants.playersForType(matchType) - 1);
    }

    private void loadPlayersFromGame() {
        // Hide all opponent slots until the players are loaded
        for (LinearLayout slot : slots) if (slot != null) slot.setVisibility(View.GONE);
        if (tvPlayerScore != null) tvPlayerScore.setText("Score 0");

        int expected = expectedOpponentCount();
        if (tvOppCount != null) tvOppCount.setText("0 / " + expected);

        // Without a game id the screen stays at "Score 0" and "0 / expected" with every slot
        // hidden.
        if (gameId == null || gameId.isEmpty()) return;

        FirebaseHelper.activeGames().child(gameId).child("players")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot snap) {
                        // A player entry with no uid never matches and is treated as an opponent.
                        String myUid = FirebaseHelper.uid();
                        int oppIdx = 0;
                        for (DataSnapshot p : snap.getChildren()) {
                            String uid    = p.child("uid").getValue(String.class);
                            String name   = p.child("name").getValue(String.class);
                            String photo  = p.child("photoUrl").getValue(String.class);
                            Boolean bot   = p.child("isBot").getValue(Boolean.class);
                            boolean isMe  = uid != null && uid.equals(myUid);

                            if (isMe) {
                                loadAvatar(photo, ivPlayerAvatar);
                            } else if (oppIdx < 4) {
                                // The slot arrays are used here without the null checks applied
                                // elsewhere, so all four slot views must exist in the layout.
                                slots[oppIdx].setVisibility(View.VISIBLE);
                                slotNames[oppIdx].setText(truncate(name != null ? name : "Player"));
                                slotScores[oppIdx].setText(bot != null && bot ? "Player" : "Ready");
                                loadAvatar(photo, slotAvatars[oppIdx]);
                                animateOpponent(slots[oppIdx], oppIdx);
                                oppIdx++;
                            }
                        }
                        // Shows how many opponents actually loaded against the expected count. For
                        // example, 3 found for a five-player type reads "3 / 4".
                        if (tvOppCount != null)
                            tvOppCount.setText(oppIdx + " / " + expectedOpponentCount());
                    }
                    // Read errors are ignored; the slots stay hidden and the countdown still
                    // launches the game.
                    @Override public void onCancelled(DatabaseError error) {}
                });
    }

    /**
     * Names longer than 10 characters are cut to 9 plus an ellipsis, so "Alexandrina" becomes
     * "Alexandri…", still 10 characters.
     */
    private String truncate(String name) {
        if (name == null) return "Player";
        if (name.length() <= 10) return name;
        return name.substring(0, 9) + "…";
    }

    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    /** Slide-in animation for an opponent slot, staggered by index. */
    private void animateOpponent(View view, int idx) {
        // Staggers slots by 80ms per index, so slot 3 starts at 240ms.
        if (view == null) return;
        view.setAlpha(0f);
        view.setTranslationY(18f);
        view.animate().alpha(1f).translationY(0f).setStartDelay(80L * idx).setDuration(320).start();
    }

    /** Shows the centered popup then starts the 3-2-1 countdown. */
    private void showCountdownPopup() {
        // Guards against the delayed post firing after the back button called finish within the
        // first 800ms.
        if (isFinishing()) return;
        if (popupOverlay != null) {
            popupOverlay.setAlpha(0f);
            popupOverlay.setVisibility(View.VISIBLE);
            popupOverlay.animate().alpha(1f).setDuration(220).start();
        }
        // Pop-in for the countdown and pulse for its glow
        if (flCountdown != null) {
            Animation popIn = AnimationUtils.loadAnimation(this, R.anim.pop_in);
            flCountdown.startAnimation(popIn);
        }
        if (vCountdownPulse != null) {
            Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse_glow);
            vCountdownPulse.startAnimation(pulse);
        }
        SoundManager.get(this).play("timer_count");
        startCountdown();
    }

    private void startCountdown() {
        // The anonymous Runnable keeps its own counter n and reposts itself every second. After
        // showing 1 it calls goToGame on the next run. It stops early if the activity is finishing
        // or has already moved on.
        handler.post(new Runnable() {
            int n = 3;
            @Override public void run() {
                if (isFinishing() || transitioned) return;
                if (n > 0) {
                    tvCount.setText(String.valueOf(n));
                    Animation pulse = AnimationUtils.loadAnimation(MatchFoundActivity.this, R.anim.turn_highlight);
                    tvCount.startAnimation(pulse);
                    n--;
                    handler.postDelayed(this, 1000);
                } else goToGame();
            }
        });
    }

    private void goToGame() {
        // Returns early if already launched, so a duplicate call cannot start GameActivity twice.
        if (transitioned) return;
        transitioned = true;
        Intent i = new Intent(this, GameActivity.class);
        i.putExtra("game_id",    gameId);
        i.putExtra("match_type", matchType);
        i.putExtra("entry_fee",  entryFee);
        i.putExtra("prize",      prize);
        i.putExtra("free_play",  freePlay);
        i.putExtra("target_score", targetScore);
        i.putExtra("play_mode",  playMode);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing here means pressing back in the game does not return to this countdown screen.
        finish();
    }

    @Override protected void onDestroy() {
        // Drops any pending popup or countdown runnable so none runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onBackPressed() { /* back is ignored on this screen */ }
}
