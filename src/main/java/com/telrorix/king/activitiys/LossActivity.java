/*
 * Shows the end-of-match loss screen using values passed in the launching Intent. It sets a header
 * chosen by end reason, shows the winner's name and avatar, counts the player's score up against
 * the target, and shows rank and coin loss. It also builds a leaderboard from parallel string
 * arrays. onCreate reads every extra, binds the views and fills them, and calls bindRow to style
 * each inflated row. The safeInt and safeStr helpers cope with arrays that are missing, shorter
 * than the names array, or hold null or non-numeric entries. All three buttons and the system back
 * key run goHome, which returns to MainActivity and finishes this screen.
 */
package com.telrorix.king.activitiys;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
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

/**
 * Multiplayer loss screen.
 *
 * End reasons:
 *   • LOSS        — default
 *   • ELIMINATED  — all 3 chances used up
 *   • QUIT        — left the match
 *
 * Layout components:
 *   - Header + sub-header (changes by reason)
 *   - Winner card (populated with winner info)
 *   - My score card with count-up animation
 *   - Leaderboard panel: rank, avatar (1/2/3 medal + status), name, score
 *   - Bottom CTAs: Back (top-left), Back to Home + Play Again (bottom)
 *
 * Leaderboard reveals with a cascading slide-in animation.
 */
public class LossActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loss);
        UiUtils.applyDarkSystemBars(this);

        // ---- Pull extras ----
        int    score       = getIntent().getIntExtra("score", 0);
        String winnerName  = getIntent().getStringExtra("winnerName");
        String winnerPhoto = getIntent().getStringExtra("winnerPhoto");
        // May be null when the caller omits it; the switch below defaults it to LOSS first, so
        // switching on a null string never happens.
        String reason      = getIntent().getStringExtra("endReason");   // LOSS | ELIMINATED | QUIT
        getIntent().getIntExtra("prize", 0);
        int    entryFee    = getIntent().getIntExtra("entry_fee", 0);
        int    myRank      = getIntent().getIntExtra("myRank", 0);
        // The value passes through Constants.sanitizeTarget, but animateScoreCountUp still accepts
        // only 50 or 100 and shows any other target as "/100".
        int    targetScore = Constants.sanitizeTarget(getIntent().getIntExtra("target_score", 100));

        // These arrays run in parallel by leaderboard position. Only lbNames sets the row count
        // and ranks. The others may be null or shorter, and the safe helpers then supply 0 or "".
        String[] lbNames  = getIntent().getStringArrayExtra("lb_names");
        String[] lbScores = getIntent().getStringArrayExtra("lb_scores");
        String[] lbPhotos = getIntent().getStringArrayExtra("lb_photos");
        String[] lbStatus = getIntent().getStringArrayExtra("lb_status");
        String[] lbIsMe   = getIntent().getStringArrayExtra("lb_isMe");

        // ---- Bind views ----
        TextView  tvHeader      = findViewById(R.id.tvLossHeader);
        TextView  tvSubHeader   = findViewById(R.id.tvLossSubHeader);
        TextView  tvWinnerName  = findViewById(R.id.tvWinnerName);
        ImageView ivWinner      = findViewById(R.id.ivWinnerAvatar);
        TextView  tvScore       = findViewById(R.id.tvScoreValue);
        TextView  tvMyRank      = findViewById(R.id.tvMyRank);
        TextView  tvLossAmt     = findViewById(R.id.tvLossAmount);
        LinearLayout llBoard    = findViewById(R.id.llLeaderboard);

        // ---- Reason-based header / sub-header ----
        if (reason == null) reason = "LOSS";
        // Any reason other than QUIT or ELIMINATED, including an unknown string, falls to the
        // default branch and shows the same text as LOSS.
        switch (reason) {
            case "QUIT":
                tvHeader.setText("🚪 You Quit");
                tvSubHeader.setText("You left the match — counted as a loss.");
                break;
            case "ELIMINATED":
                tvHeader.setText("💀 You're Out");
                tvSubHeader.setText("All 3 chances used up — you've been eliminated.");
                break;
            case "LOSS":
            default:
                tvHeader.setText("💔 You Lost");
                tvSubHeader.setText("Better luck next time!");
                break;
        }

        if (tvWinnerName != null) tvWinnerName.setText(winnerName != null ? winnerName : "—");
        loadAvatar(winnerPhoto, ivWinner);

        // ---- Score count-up animation ----
        animateScoreCountUp(tvScore, score, targetScore);

        // ---- Rank label ----
        int total = (lbNames != null) ? lbNames.length : 0;
        // The label is hidden when myRank is 0 (the default when the extra is absent) or there are
        // no leaderboard names. For example, myRank 2 with 4 names gives "Your Rank: #2 of 4".
        if (tvMyRank != null) {
            if (myRank > 0 && total > 0) {
                tvMyRank.setText("Your Rank: #" + myRank + " of " + total);
            } else {
                tvMyRank.setVisibility(View.GONE);
            }
        }

        // ---- Loss amount ----
        if (tvLossAmt != null) {
            // The entry fee is shown as a deduction. A fee of 25 reads "- 25 Coins", and a missing
            // extra reads "- 0 Coins".
            tvLossAmt.setText("- " + entryFee + " Coins");
            tvLossAmt.setTextColor(0xFFFF6B6B);
        }

        // ---- Build leaderboard rows with cascading slide-in ----
        if (llBoard != null && lbNames != null) {
            // Clearing first means only the rows built here appear, whatever children the layout
            // held before.
            llBoard.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);

            // Rank is taken as i + 1, so the caller must pass the arrays already sorted by
            // position.
            for (int i = 0; i < lbNames.length; i++) {
                View row = inflater.inflate(R.layout.item_leaderboard_row, llBoard, false);
                String nm = lbNames[i];
                int    sc = safeInt(lbScores, i);
                String ph = safeStr(lbPhotos, i);
                String st = safeStr(lbStatus, i);
                // A row counts as the current user only when its entry equals "true", ignoring
                // case. A missing or empty entry gives false.
                boolean self = "true".equalsIgnoreCase(safeStr(lbIsMe, i));

                bindRow(row, i + 1, nm, sc, ph, st, self);
                llBoard.addView(row);

                // Cascading slide-in: each row delays 110ms after the last
                row.setAlpha(0f);
                // The 60dp offset is scaled by screen density, so at density 3 a row starts 180px
                // to the right. Row i starts at 280 + 110·i ms: row 0 at 280ms and row 3 at 610ms.
                row.setTranslationX(60f * getResources().getDisplayMetrics().density);
                row.animate()
                        .alpha(1f).translationX(0f)
                        .setStartDelay(280L + i * 110L)
                        .setDuration(420)
                        .start();
            }
        }

        // ---- Sound + intro animations ----
        SoundManager.get(this).play("lose_game");
        if (tvHeader != null)
            tvHeader.startAnimation(AnimationUtils.loadAnimation(this, R.anim.header_drop_in));
        if (ivWinner != null)
            ivWinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.trophy_celebrate));
        if (tvScore != null)
            tvScore.startAnimation(AnimationUtils.loadAnimation(this, R.anim.score_count_up));

        // Card slide-up
        View card = findViewById(R.id.cardLeaderboard);
        // The card begins fading in at 220ms, just before the first row at 280ms, so rows slide
        // onto a card that is already appearing.
        if (card != null) {
            card.setAlpha(0f);
            card.setTranslationY(36f * getResources().getDisplayMetrics().density);
            card.animate()
                    .alpha(1f).translationY(0f)
                    .setStartDelay(220)
                    .setDuration(460)
                    .start();
        }

        // ---- Buttons ----
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            goHome();
        });
        findViewById(R.id.btnBackToHome).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            goHome();
        });
        // All three buttons do the same navigation and differ only in the sound played; Play Again
        // also goes home rather than starting a match here.
        findViewById(R.id.btnPlayAgain).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            goHome();
        });
    }

    /**
     * Animates the score value from 0 to finalScore over 900ms.
     */
    private void animateScoreCountUp(TextView tv, int finalScore, int target) {
        // The animator starts after 300ms and writes "value/max" on each frame. Scores of 0 or
        // less skip the animator and show "0/max" at once. Scores are not clamped, so 120 against
        // 100 ends as "120/100".
        if (tv == null) return;
        // Format is currentScore/targetScore (e.g. "48/100")
        int max = (target == 50 || target == 100) ? target : 100;
        if (finalScore <= 0) {
            tv.setText("0/" + max);
            return;
        }
        ValueAnimator va = ValueAnimator.ofInt(0, finalScore);
        va.setDuration(900);
        va.setStartDelay(300);
        va.addUpdateListener(animator -> {
            int v = (int) animator.getAnimatedValue();
            tv.setText(v + "/" + max);
        });
        va.start();
    }

    /**
     * Fills one inflated row with rank, name (suffixed "(You)" for the user), score and avatar,
     * then styles it by rank and isMe. tvRank, tvName and tvScore are used without null checks, so
     * the row layout must contain them; the medal, status, stripe and background views are
     * optional. Ranks 1 to 3 get a badge drawable, dark rank text, a stripe colour and a visible
     * tinted medal. Other ranks hide the medal and keep the default stripe.
     */
    private void bindRow(View row, int rank, String name, int score,
                         String photoUrl, String status, boolean isMe) {
        TextView tvRank   = row.findViewById(R.id.tvLbRank);
        TextView tvName   = row.findViewById(R.id.tvLbName);
        TextView tvScore  = row.findViewById(R.id.tvLbScore);
        TextView tvStatus = row.findViewById(R.id.tvLbStatus);
        ImageView ivAv    = row.findViewById(R.id.ivLbAvatar);
        ImageView ivMedal = row.findViewById(R.id.ivLbMedal);
        View  bgCard      = row.findViewById(R.id.lbRowBg);
        View  vStripe     = row.findViewById(R.id.vLbStripe);

        tvRank.setText("#" + rank);
        tvName.setText(isMe ? name + "  (You)" : name);
        tvScore.setText(String.valueOf(score));
        loadAvatar(photoUrl, ivAv);

        // Rank badge styling + medal icon for top 3
        int stripeColor = 0xFF3A3A55;   // default muted purple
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
            if (ivMedal != null) ivMedal.setVisibility(View.GONE);
        }
        if (vStripe != null) vStripe.setBackgroundColor(stripeColor);

        // Status badge
        if (tvStatus != null) {
            // safeStr never passes null, so missing statuses arrive as "" and, like ALIVE, fall
            // through to PLAYED.
            String st = (status == null) ? "ALIVE" : status;
            String label;
            int color;
            // Rank 1 is labelled WINNER whatever its status string says, so LEFT or OUT is only
            // shown for ranks 2 and up.
            if (rank == 1) {
                label = "WINNER";
                color = 0xFF00E676;
            } else if ("LEFT".equals(st)) {
                label = "LEFT";
                color = 0xFFFF6B6B;
            } else if ("OUT".equals(st)) {
                label = "OUT";
                color = 0xFFFFA94D;
            } else {
                label = "PLAYED";
                color = 0xFFAAAAAA;
            }
            tvStatus.setText(label);
            tvStatus.setTextColor(color);
        }

        // Background — separate drawables for winner, current user, and everyone else
        if (bgCard != null) {
            int bgRes;
            // The combined case is checked first; otherwise a user who ranked first would get only
            // the plain winner background.
            if (isMe && rank == 1) bgRes = R.drawable.bg_lb_row_me_winner;
            else if (rank == 1)     bgRes = R.drawable.bg_lb_row_winner;
            else if (isMe)          bgRes = R.drawable.bg_lb_row_me;
            else                    bgRes = R.drawable.bg_lb_row_default;
            bgCard.setBackgroundResource(bgRes);
            bgCard.setAlpha(0.96f);
        }

        // Subtle pulse for the winner row's medal
        if (rank == 1 && ivMedal != null) {
            // The 800ms delay lets the first row finish sliding in (280ms delay + 420ms duration =
            // 700ms) before the medal starts pulsing.
            ivMedal.postDelayed(() -> {
                Animation pulse = AnimationUtils.loadAnimation(this, R.anim.scale_pulse);
                ivMedal.startAnimation(pulse);
            }, 800);
        }
    }

    /**
     * Returns 0 for a null array, an index past its end, a null entry, or text that
     * Integer.parseInt rejects, so "abc" becomes 0.
     */
    private int safeInt(String[] arr, int i) {
        if (arr == null || i >= arr.length) return 0;
        try { return Integer.parseInt(arr[i]); } catch (Exception e) { return 0; }
    }

    /**
     * Never returns null: a missing array, a short array or a null entry all give "".
     */
    private String safeStr(String[] arr, int i) {
        if (arr == null || i >= arr.length) return "";
        return arr[i] != null ? arr[i] : "";
    }

    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    /**
     * CLEAR_TOP removes any activities stacked above an existing MainActivity in the task, and
     * finish removes this screen in any case.
     */
    private void goHome() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Back goes through goHome instead of returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        goHome();
    }
}
