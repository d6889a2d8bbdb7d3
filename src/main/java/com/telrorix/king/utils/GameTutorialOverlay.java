package com.telrorix.king.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telrorix.king.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Step-by-step tutorial overlay for the live game screen.
 *
 * <p>Each step highlights a specific view with a ring and an animated arrow, and shows an
 * explanation in a card placed at the top or bottom so it stays clear of that view.
 */
public class GameTutorialOverlay {

    private static final String PREFS_NAME     = "dice_king_tutorial_prefs";
    /**
     * The stored key is this base plus "_" plus the signed-in uid, so each account sees the
     * tutorial once on a device.
     */
    private static final String KEY_DONE_BASE  = "game_tutorial_shown_v1";

    /** Per-user SharedPreferences key; falls back to the base key when nobody is signed in. */
    private static String tutorialKey() {
        // Throwable is caught so a failure to reach Firebase Auth falls back to the shared base
        // key instead of crashing.
        try {
            FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
            if (u != null && u.getUid() != null && !u.getUid().isEmpty()) {
                return KEY_DONE_BASE + "_" + u.getUid();
            }
        } catch (Throwable ignored) {}
        return KEY_DONE_BASE;
    }

    private final Activity    activity;
    private final View        root;
    private final FrameLayout overlayRoot;
    private final ImageView   ivArrow;
    private final View        vRing;
    private final TextView    tvTitle, tvBody, tvProgress, tvStepBadge;
    private final TextView    btnNext, btnSkip;
    private final View        cardTip;

    private final List<Step> steps = new ArrayList<>();
    /**
     * -1 means no tour has started. renderStep ignores any index outside 0..steps.size()-1.
     */
    private int currentStep = -1;

    public GameTutorialOverlay(@NonNull Activity activity, @NonNull View rootView) {
        this.activity    = activity;
        this.root        = rootView;
        this.overlayRoot = rootView.findViewById(R.id.tutorialRoot);
        this.ivArrow     = rootView.findViewById(R.id.ivTutorialArrow);
        this.vRing       = rootView.findViewById(R.id.vTutorialRing);
        this.tvTitle     = rootView.findViewById(R.id.tvTutorialTitle);
        this.tvBody      = rootView.findViewById(R.id.tvTutorialBody);
        this.tvProgress  = rootView.findViewById(R.id.tvTutorialProgress);
        this.tvStepBadge = rootView.findViewById(R.id.tvTutorialStepBadge);
        this.btnNext     = rootView.findViewById(R.id.btnTutorialNext);
        this.btnSkip     = rootView.findViewById(R.id.btnTutorialSkip);
        this.cardTip     = rootView.findViewById(R.id.cardTip);

        // Views are null-checked here and below so a layout that lacks some tutorial views still
        // works, just without those parts.
        if (btnNext != null) btnNext.setOnClickListener(v -> next());
        if (btnSkip != null) btnSkip.setOnClickListener(v -> finish(true));
    }

    /**
     * The result depends on who is signed in at call time, because the key includes the current
     * uid.
     */
    public static boolean isShown(@NonNull Activity ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                .getBoolean(tutorialKey(), false);
    }

    public static void markShown(@NonNull Activity ctx) {
        ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                .edit().putBoolean(tutorialKey(), true).apply();
    }

    /**
     * Always show the tutorial, regardless of whether it was shown before.
     * Does NOT read SharedPreferences before starting.
     */
    public void forceShow(boolean isHoldRoll) {
        if (overlayRoot == null) return;
        // Cancel any in-flight dismiss/show animation so a previous finish() that was
        // mid-fade-out can't win the race and hide the overlay again on this tap.
        overlayRoot.animate().cancel();
        overlayRoot.setAlpha(1f);          // snap to full opacity before rebuilding the steps
        buildSteps(isHoldRoll);
        // Posted so the tour starts after layout. renderStep skips targets whose width or height
        // is still 0.
        overlayRoot.post(this::startTour);
    }

    /** Build steps that match the actual layout and start the overlay only the very first time. */
    public void maybeShow(boolean isHoldRoll) {
        if (overlayRoot == null) return;
        if (isShown(activity)) return;
        buildSteps(isHoldRoll);
        overlayRoot.post(this::startTour);
    }

    /**
     * The list is cleared first so repeated calls never duplicate steps. Hold-roll mode builds 10
     * steps and the other mode builds 9.
     */
    private void buildSteps(boolean isHoldRoll) {
        steps.clear();

        // A targetId of 0 marks a step with no highlight; its card stays anchored at the bottom.
        steps.add(new Step(0,
                "Welcome to Dice King 🎲",
                "This quick tour will show you exactly how to play. Tap Next to learn each button on screen — one by one."));

        steps.add(new Step(R.id.ivDice,
                "This is your dice 🎲",
                "The number on the dice = the points you earn on that roll. Bigger number, bigger points!"));

        if (isHoldRoll) {
            steps.add(new Step(R.id.btnRollDice,
                    "Roll the dice 🎲",
                    "When it's your turn, tap ROLL DICE to roll. Your roll is added to a TURN SCORE shown on top of the dice. Keep rolling to grow it, but be careful — rolling a 1 or 3 BUSTS your turn and you lose those points!"));
            steps.add(new Step(R.id.btnBank,
                    "Bank your points 💰",
                    "Happy with your turn score? Tap BANK to lock it in to your real score safely. After banking, the next player gets their turn. First player to reach the target score WINS the match!"));
        } else {
            steps.add(new Step(R.id.btnRollDice,
                    "Roll the dice 🎲",
                    "When it's your turn, tap ROLL DICE. The dice face you roll is added directly to your total score. First player to reach the target score WINS!"));
        }

        steps.add(new Step(R.id.tvYourTurn,
                "Your Turn indicator",
                "This banner tells you whose turn it is. When it says \"Your Turn\" — that's when ROLL DICE is active for you. On other turns the bots/players play automatically."));

        steps.add(new Step(R.id.btnViewRanking,
                "Live Ranking 📊",
                "Tap this any time to see the live scoreboard — every player's score, who's leading, and how close they are to winning."));

        steps.add(new Step(R.id.btnQuickGift,
                "Live Chat 💬",
                "Send quick messages and emojis to other players in your match. Great for friendly trash-talk!"));

        steps.add(new Step(R.id.btnToggleSocial,
                "Send a gift 🎁",
                "Send fun in-game gifts to other players. They show up as animated effects on the board for everyone to see."));

        steps.add(new Step(R.id.btnBack,
                "Leave the match",
                "Tap this if you ever need to exit. Don't worry — no coins are deducted when you leave a match."));

        steps.add(new Step(0,
                "You're ready! 🚀",
                "That's everything. Good luck, have fun, and may the dice be ever in your favour! Tap FINISH to start playing."));
    }

    // -----------------------------------------------------------------------
    // internals
    // -----------------------------------------------------------------------

    private void startTour() {
        if (overlayRoot == null || steps.isEmpty()) return;
        // setListener(null) is needed because a ViewPropertyAnimator keeps its listener across
        // animate() calls. Without it, the listener left by finish() would hide the overlay again
        // when this fade-in ends.
        overlayRoot.animate().cancel();
        overlayRoot.setVisibility(View.VISIBLE);
        overlayRoot.setAlpha(0f);
        overlayRoot.animate()
                .setListener(null)
                .alpha(1f).setDuration(280L).start();

        // Make sure the card is visible and fully opaque in case a previous run changed it.
        if (cardTip != null) {
            cardTip.setVisibility(View.VISIBLE);
            cardTip.setAlpha(1f);
        }

        currentStep = 0;
        renderStep();
    }

    private void next() {
        // Pressing Next on the last step ends the tour as completed, not skipped.
        if (currentStep + 1 >= steps.size()) {
            finish(false);
            return;
        }
        currentStep++;
        renderStep();
    }

    private void renderStep() {
        if (currentStep < 0 || currentStep >= steps.size()) return;
        final Step s = steps.get(currentStep);

        // Shown 1-based: index 2 of 10 steps displays "STEP 3" and "3 / 10".
        if (tvStepBadge != null) tvStepBadge.setText("STEP " + (currentStep + 1));
        if (tvProgress  != null) tvProgress.setText((currentStep + 1) + " / " + steps.size());
        if (tvTitle     != null) tvTitle.setText(s.title);
        if (tvBody      != null) tvBody.setText(s.body);
        if (btnNext     != null)
            btnNext.setText(currentStep + 1 >= steps.size() ? "Finish  🎉" : "Next  →");

        final View target = (s.targetId == 0) ? null : root.findViewById(s.targetId);
        // A target that is hidden or not yet measured is treated like a step with no target.
        if (target != null && target.getVisibility() == View.VISIBLE
                && target.getWidth() != 0 && target.getHeight() != 0) {
            // Posted so the screen positions below are read after any pending layout pass.
            overlayRoot.post(() -> {
                placeHighlight(target);
                // If the target sits in the bottom half of the overlay, move the
                // explanation card to the top; otherwise keep it at the bottom, so the
                // card never covers the highlighted target.
                int[] olLoc = new int[2];
                int[] tLoc  = new int[2];
                overlayRoot.getLocationOnScreen(olLoc);
                target.getLocationOnScreen(tLoc);
                // Positions are taken relative to the overlay because it may not start at the top
                // of the screen. Example: overlay at y=80, target at y=1500 and 100 tall gives
                // relY=1420 and cy=1470. With an overlay 1900 tall, 1470 > 950, so the card moves
                // to the top.
                int relY = tLoc[1] - olLoc[1];
                int cy   = relY + target.getHeight() / 2;
                boolean targetInBottomHalf = cy > overlayRoot.getHeight() / 2;
                positionCardTip(targetInBottomHalf);
            });
        } else {
            hideHighlight();
            // No target on screen for this step (intro / outro) — keep card at bottom.
            positionCardTip(false);
        }
    }

    /**
     * Move the explanation card out of the way of the highlight ring.
     * placeAtTop = true → anchor the card near the top edge.
     * placeAtTop = false → anchor the card near the bottom edge.
     */
    private void positionCardTip(boolean placeAtTop) {
        if (cardTip == null) return;
        ViewGroup.LayoutParams baseLp = cardTip.getLayoutParams();
        // Margins and gravity only apply to a FrameLayout child; with any other parent the card is
        // left where it is.
        if (!(baseLp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) baseLp;

        int sidePad = dp(20);
        int topEdge = dp(24);

        if (placeAtTop) {
            lp.gravity      = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
            lp.topMargin    = topEdge;
            lp.bottomMargin = 0;
        } else {
            lp.gravity      = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
            lp.topMargin    = 0;
            // Bottom placement leaves 8dp + 24dp = 32dp of clearance.
            lp.bottomMargin = dp(8) + topEdge;
        }
        lp.leftMargin  = sidePad;
        lp.rightMargin = sidePad;
        cardTip.setLayoutParams(lp);

        // Glide in from a small vertical offset so the move feels intentional
        // instead of snapping.
        cardTip.setVisibility(View.VISIBLE);
        // The card starts 12dp toward its anchored edge and slides back to 0, so it comes down
        // from the top or up from the bottom.
        cardTip.setTranslationY(placeAtTop ? -dp(12) : dp(12));
        cardTip.animate()
                .translationY(0f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void hideHighlight() {
        if (vRing  != null) vRing.setVisibility(View.GONE);
        if (ivArrow != null) {
            ivArrow.clearAnimation();
            ivArrow.setVisibility(View.GONE);
        }
    }

    private void placeHighlight(@NonNull View target) {
        if (overlayRoot == null) return;
        int[] overlayLoc = new int[2];
        int[] targetLoc  = new int[2];
        overlayRoot.getLocationOnScreen(overlayLoc);
        target.getLocationOnScreen(targetLoc);

        final int relX = targetLoc[0] - overlayLoc[0];
        final int relY = targetLoc[1] - overlayLoc[1];
        final int tw   = target.getWidth();
        final int th   = target.getHeight();
        final int cx   = relX + tw / 2;
        final int cy   = relY + th / 2;

        // -- ring around the target --
        if (vRing != null) {
            // The ring is 1.55 times the target's larger side, with a floor of 64dp. Example at
            // density 2: a 100×40 px target gives 155 px, while a 40×40 px target gives 62 px,
            // which is raised to the 128 px floor.
            int ringSize = Math.max((int) (Math.max(tw, th) * 1.55f), dp(64));
            // This cast requires the ring's parent to be a FrameLayout, which it is when the ring
            // is a direct child of the overlay.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vRing.getLayoutParams();
            lp.width        = ringSize;
            lp.height       = ringSize;
            // With TOP|START gravity, the margins act as an absolute offset: the target's centre
            // minus half the ring size.
            lp.gravity      = android.view.Gravity.TOP | android.view.Gravity.START;
            lp.leftMargin   = cx - ringSize / 2;
            lp.topMargin    = cy - ringSize / 2;
            vRing.setLayoutParams(lp);
            vRing.setVisibility(View.VISIBLE);
            vRing.setScaleX(0.6f);
            vRing.setScaleY(0.6f);
            vRing.setAlpha(0f);
            vRing.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(320).setInterpolator(new DecelerateInterpolator()).start();
        }

        // -- bouncing arrow pointing at the target --
        if (ivArrow != null) {
            // Targets in the bottom half of the overlay get the arrow above them;
            // targets in the top half get the arrow below them, flipped.
            boolean targetInBottomHalf = cy > overlayRoot.getHeight() / 2;

            int arrowSize = dp(52);
            FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) ivArrow.getLayoutParams();
            alp.width      = arrowSize;
            alp.height     = arrowSize;
            alp.gravity    = android.view.Gravity.TOP | android.view.Gravity.START;
            alp.leftMargin = cx - arrowSize / 2;
            if (targetInBottomHalf) {
                // Arrow above the target, not closer than dp(8) to the top edge.
                alp.topMargin = Math.max(dp(8), relY - arrowSize - dp(6));
                ivArrow.setRotation(0f);
            } else {
                // Arrow below the target, rotated by 180 degrees.
                alp.topMargin = relY + th + dp(6);
                ivArrow.setRotation(180f);
            }
            ivArrow.setLayoutParams(alp);
            ivArrow.setVisibility(View.VISIBLE);
            ivArrow.setAlpha(0f);
            // The bounce starts only once the fade-in ends. If the animation fails to load, the
            // arrow simply stays still.
            ivArrow.animate().alpha(1f).setDuration(260).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    try {
                        android.view.animation.Animation bounce =
                                AnimationUtils.loadAnimation(activity, R.anim.tutorial_arrow_bounce);
                        ivArrow.startAnimation(bounce);
                    } catch (Throwable ignored) {}
                }
            }).start();
        }
    }

    private void finish(boolean skipped) {
        if (overlayRoot == null) return;
        // Skip and Finish both record the tutorial as shown, so maybeShow will not bring it back
        // for this user.
        markShown(activity);
        // Cancel any pending fade so an older animation can't re-show the overlay
        // after we just dismissed it.
        overlayRoot.animate().cancel();
        // The overlay is only set to GONE when this fade ends. A later startTour cancels the fade
        // and clears this listener.
        overlayRoot.animate()
                .alpha(0f).setDuration(220)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        overlayRoot.setVisibility(View.GONE);
                        if (ivArrow != null) ivArrow.clearAnimation();
                        // Clear our own listener so it can't re-fire from a later animate() call
                        overlayRoot.animate().setListener(null);
                    }
                }).start();
    }

    private int dp(int v) {
        // The 0.5 rounds to the nearest pixel: dp(20) at density 2.625 is 52.5 + 0.5, which gives
        // 53.
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The rectangle is in screen coordinates, not relative to any overlay.
     */
    public static Rect screenRectOf(@NonNull View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }

    private static class Step {
        final int    targetId;
        final String title;
        final String body;
        Step(int targetId, String title, String body) {
            this.targetId = targetId;
            this.title    = title;
            this.body     = body;
        }
    }
}
