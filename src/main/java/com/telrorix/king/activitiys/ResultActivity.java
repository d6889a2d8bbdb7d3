/*
 * Builds the end-of-match screen entirely from intent extras: the outcome, the score, the winner,
 * the prize and entry fee, the player's rank, the target score, and five parallel string arrays
 * for the leaderboard. onCreate reads the extras, styles the won or lost state, starts the score
 * count-up, computes the prize breakdown, and inflates one leaderboard row per name through
 * bindRow, each with a staggered entrance animation. All three buttons and the system back press
 * go through goHome, which returns to MainActivity and finishes this screen.
 */
package com.telrorix.king.activitiys;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;

public class ResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        UiUtils.applyDarkSystemBars(this);

        // ── Intent extras ───────────────────────────────────────────
        boolean won         = getIntent().getBooleanExtra("won", false);
        // A missing extra falls back to a default: 0 for the score, prize and entry fee, and 1 for
        // myRank.
        int score           = getIntent().getIntExtra("score", 0);
        String winnerName   = getIntent().getStringExtra("winnerName");
        String winnerPhoto  = getIntent().getStringExtra("winnerPhoto");
        int prize           = getIntent().getIntExtra("prize", 0);
        int entry           = getIntent().getIntExtra("entry_fee", 0);
        int myRank          = getIntent().getIntExtra("myRank", 1);
        // The raw target defaults to 100 and passes through Constants.sanitizeTarget before it is
        // used as the "/N" denominator in the score label.
        int targetScore     = Constants.sanitizeTarget(getIntent().getIntExtra("target_score", 100));

        // The five lb_ arrays are read by the same index. arrNames alone sets the row count, and
        // the others may be null or shorter, which safeInt and safeStr absorb.
        String[] arrNames   = getIntent().getStringArrayExtra("lb_names");
        String[] arrScores  = getIntent().getStringArrayExtra("lb_scores");
        String[] arrPhotos  = getIntent().getStringArrayExtra("lb_photos");
        String[] arrStatus  = getIntent().getStringArrayExtra("lb_status");
        String[] arrIsMe    = getIntent().getStringArrayExtra("lb_isMe");

        // ── Find views ──────────────────────────────────────────────
        TextView tvGameComplete   = findViewById(R.id.tvGameComplete);
        TextView tvWinnerName     = findViewById(R.id.tvWinnerName);
        TextView tvScoreLabel     = findViewById(R.id.tvScoreLabel);
        TextView tvScoreValue     = findViewById(R.id.tvScoreValue);
        TextView tvYouWon         = findViewById(R.id.tvYouWonLabel);
        View llYouWon             = findViewById(R.id.llYouWon);
        TextView tvWinAmount      = findViewById(R.id.tvWinAmount);
        TextView tvTotalEntry     = findViewById(R.id.tvTotalEntry);
        TextView tvPlatformFee    = findViewById(R.id.tvPlatformFee);
        TextView tvGst            = findViewById(R.id.tvGst);
        TextView tvYouReceive     = findViewById(R.id.tvFinalWon);
        ImageView ivWinnerAvatar  = findViewById(R.id.ivWinnerAvatar);
        ImageView ivConfetti      = findViewById(R.id.ivConfettiBg);
        LinearLayout llBoard      = findViewById(R.id.llResultLeaderboard);
        TextView tvMyRank         = findViewById(R.id.tvMyRank);

        // ── Winner info ─────────────────────────────────────────────
        tvWinnerName.setText("Winner: " + (winnerName == null ? "—" : winnerName));
        loadAvatar(winnerPhoto, ivWinnerAvatar);

        // ── Sounds ──────────────────────────────────────────────────
        SoundManager.get(this).play(won ? "win_game" : "lose_game");
        // The coin sound is posted on the main looper 380 ms after the win sound, so the two play
        // in sequence rather than together.
        if (won) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> SoundManager.get(this).play("coin"), 380);
        }

        // ── Win / Lose state styling ────────────────────────────────
        if (won) {
            tvGameComplete.setText("🏆 Game Complete!");
            tvGameComplete.setTextColor(0xFFFFD700);          // gold
            tvYouWon.setText("🎉 YOU WON!");
            tvYouWon.setTextColor(0xFF00E676);                // green
            llYouWon.setVisibility(View.VISIBLE);
            tvWinAmount.setText("+ " + prize + " Coins");
            tvWinAmount.setTextColor(0xFFFFD700);             // gold

            // The confetti view is null-checked so the screen still builds if the layout omits it;
            // it is shown on a win and hidden but still laid out on a loss.
            if (ivConfetti != null) {
                ivConfetti.setVisibility(View.VISIBLE);
            }
        } else {
            tvGameComplete.setText("💔 Better Luck Next Time");
            tvGameComplete.setTextColor(0xFFFF6B6B);          // soft red
            tvYouWon.setText("YOU LOST");
            tvYouWon.setTextColor(0xFFFF6B6B);
            // The result strip is visible in both branches; on a loss it shows the entry fee as a
            // negative amount instead of the prize.
            llYouWon.setVisibility(View.VISIBLE);
            tvWinAmount.setText("- " + entry + " Coins");
            tvWinAmount.setTextColor(0xFFFF6B6B);

            if (ivConfetti != null) {
                ivConfetti.setVisibility(View.INVISIBLE);
            }
        }

        // ── Score panel ─────────────────────────────────────────────
        tvScoreLabel.setText("Your Score");
        animateScoreCountUp(tvScoreValue, score, targetScore);

        // ── Rank line ───────────────────────────────────────────────
        int n = arrNames == null ? 0 : arrNames.length;
        // The rank line appears only when myRank is positive and the board has at least one name.
        // For example, myRank 2 with 4 names gives "Your Rank: #2 of 4"; otherwise the view is
        // removed from the layout.
        if (tvMyRank != null) {
            if (myRank > 0 && n > 0) tvMyRank.setText("Your Rank: #" + myRank + " of " + n);
            else tvMyRank.setVisibility(View.GONE);
        }

        // ── Prize breakdown ─────────────────────────────────────────
        int platformFee = (int) Math.round(prize * 0.10);   // 10%
        // Fees are rounded from the prize, for example prize 250 gives a fee of round(25.0) = 25,
        // GST of round(5.0) = 5, and a payout of 250 − 25 − 5 = 220. Math.max keeps the payout
        // from going below 0, and on a loss the payout is forced to 0.
        int gst         = (int) Math.round(prize * 0.02);   // 2%
        int youReceive  = won ? Math.max(0, prize - platformFee - gst) : 0;

        // On a loss, every breakdown row switches to the entry fee or zero, so the computed fee
        // and GST appear only for a win.
        if (tvTotalEntry != null)  tvTotalEntry.setText("₹" + (won ? prize : entry));
        if (tvPlatformFee != null) tvPlatformFee.setText("- ₹" + (won ? platformFee : 0));
        if (tvGst != null)         tvGst.setText("- ₹" + (won ? gst : 0) + " (2%)");
        // The final amount is shown in green as the net payout on a win, and in red as the lost
        // entry fee otherwise.
        if (tvYouReceive != null) {
            if (won) {
                tvYouReceive.setText("₹" + youReceive);
                tvYouReceive.setTextColor(0xFF00C853);         // strong green
            } else {
                tvYouReceive.setText("- ₹" + entry);
                tvYouReceive.setTextColor(0xFFFF5252);         // red
            }
        }

        // ── Leaderboard rows with stagger animations ────────────────
        if (llBoard != null && arrNames != null) {
            // Clear any rows already in the container before inflating. Rank is simply index + 1,
            // so the arrays must arrive already sorted best first.
            llBoard.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < arrNames.length; i++) {
                final int rank = i + 1;
                View row = inflater.inflate(R.layout.item_leaderboard_row, llBoard, false);
                String r_name   = arrNames[i];
                // A missing or non-numeric score becomes 0 instead of throwing.
                int    r_score  = safeInt(arrScores, i);
                String r_photo  = safeStr(arrPhotos, i);
                String r_status = safeStr(arrStatus, i);
                // A row counts as the player's own only when its flag is the string "true" in any
                // case. A missing entry becomes "" and therefore false.
                boolean r_isMe  = "true".equalsIgnoreCase(safeStr(arrIsMe, i));

                bindRow(row, rank, r_name, r_score, r_photo, r_status, r_isMe);
                llBoard.addView(row);

                // Stagger entrance: slide in from right + fade in
                row.setAlpha(0f);
                // The 60 dp offset is converted to pixels through the display density. Each row
                // starts 110 ms after the previous one, so row 0 begins at 280 ms and row 2 at 500
                // ms.
                row.setTranslationX(60f * getResources().getDisplayMetrics().density);
                row.animate()
                        .alpha(1f)
                        .translationX(0f)
                        .setStartDelay(280 + (long) i * 110L)
                        .setDuration(420)
                        .start();
            }
        }

        // ── Header entrance animations ──────────────────────────────
        if (tvGameComplete != null) {
            // The header, avatar and score each get their own view animation, and each is
            // null-checked before it starts.
            tvGameComplete.startAnimation(AnimationUtils.loadAnimation(this, R.anim.header_drop_in));
        }

        if (ivWinnerAvatar != null) {
            ivWinnerAvatar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.trophy_celebrate));
        }

        if (tvScoreValue != null) {
            tvScoreValue.startAnimation(AnimationUtils.loadAnimation(this, R.anim.score_count_up));
        }

        // Card breakdown animation
        View cardBreakdown = findViewById(R.id.cardBreakdown);
        if (cardBreakdown != null) {
            // The breakdown card starts transparent and 36 dp lower, then fades and slides into
            // place after 220 ms, just before the first leaderboard row.
            cardBreakdown.setAlpha(0f);
            cardBreakdown.setTranslationY(36f * getResources().getDisplayMetrics().density);
            cardBreakdown.animate().alpha(1f).translationY(0f)
                    .setStartDelay(220).setDuration(460).start();
        }

        // ── Buttons ─────────────────────────────────────────────────
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            goHome();
        });
        // Only the top back button plays the "cancel" sound; every button, including Play Again,
        // leads to goHome.
        findViewById(R.id.btnBackToHome).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            goHome();
        });
        findViewById(R.id.btnPlayAgain).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            goHome();
        });
    }

    // ─────────────────────────────────────────────────────────────────
    //  Score count-up animation (0 → final score, eased)
    // ─────────────────────────────────────────────────────────────────
    private void animateScoreCountUp(TextView tv, int finalScore, int target) {
        // The null guard lets the count-up be skipped when the layout has no score view.
        if (tv == null) return;
        // Use sanitized target for the / N label (50 or 100 only)
        int denom = (target == 50 || target == 100) ? target : 100;
        // Any target other than 50 is shown as 100. A score of 0 or less skips the animation and
        // shows the static text, for example "0/50".
        if (finalScore <= 0) {
            tv.setText("0/" + denom);
            return;
        }
        // The animated value runs from 0 to the score over 900 ms after a 300 ms delay, and every
        // frame rewrites the whole "value/denominator" text.
        ValueAnimator va = ValueAnimator.ofInt(0, finalScore);
        va.setDuration(900);
        va.setStartDelay(300);
        final int denomRef = denom;
        va.addUpdateListener(anim -> {
            int v = (int) anim.getAnimatedValue();
            tv.setText(v + "/" + denomRef);
        });
        va.start();
    }

    // ─────────────────────────────────────────────────────────────────
    //  Bind a leaderboard row
    // ─────────────────────────────────────────────────────────────────
    private void bindRow(View row, int rank, String name, int score, String photo, String status, boolean isMe) {
        // The rank, name and score views are used without null checks, so the row layout must
        // provide them. The medal, stripe, status and background views are optional.
        TextView tvRank   = row.findViewById(R.id.tvLbRank);
        TextView tvName   = row.findViewById(R.id.tvLbName);
        TextView tvScore  = row.findViewById(R.id.tvLbScore);
        TextView tvStatus = row.findViewById(R.id.tvLbStatus);
        ImageView ivAvat  = row.findViewById(R.id.ivLbAvatar);
        ImageView ivMedal = row.findViewById(R.id.ivLbMedal);
        View tint         = row.findViewById(R.id.lbRowBg);
        View stripe       = row.findViewById(R.id.vLbStripe);

        tvRank.setText("#" + rank);
        tvName.setText(isMe ? name + "  (You)" : name);
        tvScore.setText(String.valueOf(score));
        loadAvatar(photo, ivAvat);

        // Medal + stripe color + badge bg per rank
        int stripeColor;
        // Ranks 1 to 3 get a badge background, a stripe colour and a tinted icon (a trophy for
        // rank 1, a medal for ranks 2 and 3). Any lower rank gets a neutral stripe and its medal
        // is removed from the layout.
        if (rank == 1) {
            tvRank.setBackgroundResource(R.drawable.bg_badge_gold);
            tvRank.setTextColor(0xFF1A1200);
            stripeColor = 0xFFFFD700;
            if (ivMedal != null) {
                ivMedal.setVisibility(View.VISIBLE);
                ivMedal.setImageResource(R.drawable.ic_trophy);
                ivMedal.setColorFilter(0xFFFFD700);
            }
        } else if (rank == 2) {
            tvRank.setBackgroundResource(R.drawable.bg_badge_silver);
            tvRank.setTextColor(0xFF1A1200);
            stripeColor = 0xFFC0C0C0;
            if (ivMedal != null) {
                ivMedal.setVisibility(View.VISIBLE);
                ivMedal.setImageResource(R.drawable.ic_medal);
                ivMedal.setColorFilter(0xFFC0C0C0);
            }
        } else if (rank == 3) {
            tvRank.setBackgroundResource(R.drawable.bg_badge_bronze);
            tvRank.setTextColor(0xFF1A1200);
            stripeColor = 0xFFCD7F32;
            if (ivMedal != null) {
                ivMedal.setVisibility(View.VISIBLE);
                ivMedal.setImageResource(R.drawable.ic_medal);
                ivMedal.setColorFilter(0xFFCD7F32);
            }
        } else {
            stripeColor = 0xFF3A3A55;
            if (ivMedal != null) ivMedal.setVisibility(View.GONE);
        }

        if (stripe != null) stripe.setBackgroundColor(stripeColor);

        // Status — WINNER for the top player only; otherwise LEFT/OUT for exited/eliminated players, else PLAYED
        if (tvStatus != null) {
            // A null status is treated as "ALIVE", which matches neither LEFT nor OUT and so ends
            // up labelled PLAYED.
            String s = status == null ? "ALIVE" : status;
            String label;
            int color;
            // Rank 1 is labelled WINNER whatever its status string says; only the other ranks look
            // at the status.
            if (rank == 1) {
                label = "WINNER"; color = 0xFF00E676;
            } else if ("LEFT".equals(s)) {
                label = "LEFT";   color = 0xFFFF6B6B;
            } else if ("OUT".equals(s)) {
                label = "OUT";    color = 0xFFFFA94D;
            } else {
                label = "PLAYED"; color = 0xFFAAAAAA;
            }
            tvStatus.setText(label);
            tvStatus.setTextColor(color);
        }

        // Card background style
        if (tint != null) {
            int bg;
            // The combined case is tested first, so a player who is both the viewer and rank 1
            // gets the dedicated style rather than either single style.
            if (isMe && rank == 1) bg = R.drawable.bg_lb_row_me_winner;
            else if (rank == 1)    bg = R.drawable.bg_lb_row_winner;
            else if (isMe)         bg = R.drawable.bg_lb_row_me;
            else                   bg = R.drawable.bg_lb_row_default;
            tint.setBackgroundResource(bg);

            tint.setAlpha(0.96f);
        }

        // For rank 1: delayed pulse on the medal
        if (rank == 1 && ivMedal != null) {
            // The pulse is posted through the medal view 800 ms later, so it runs after the row's
            // entrance slide has mostly finished.
            ivMedal.postDelayed(() -> {
                Animation a = AnimationUtils.loadAnimation(this, R.anim.scale_pulse);
                ivMedal.startAnimation(a);
            }, 800);
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────
    private int safeInt(String[] arr, int i) {
        // A null array or an index past its end gives 0, and so does a value that fails to parse.
        if (arr == null || i >= arr.length) return 0;
        try { return Integer.parseInt(arr[i]); } catch (Exception e) { return 0; }
    }
    /**
     * Returns "" for a null array, an out-of-range index or a null element, so callers never
     * receive null.
     */
    private String safeStr(String[] arr, int i) { return (arr == null || i >= arr.length) ? "" : (arr[i] == null ? "" : arr[i]); }

    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    /**
     * CLEAR_TOP removes any activities above an existing MainActivity in the back stack, and
     * finish() closes this screen in every case.
     */
    private void goHome() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i); finish();
    }

    /**
     * The system back press takes the same path as the buttons instead of simply popping this
     * activity.
     */
    @Override public void onBackPressed() { goHome(); }
}
