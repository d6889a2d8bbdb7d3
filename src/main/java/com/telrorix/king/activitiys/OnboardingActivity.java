/*
 * Runs a three-step intro and then hands off to the main screen. onCreate wires the buttons. The
 * Next buttons call goStep, which plays an exit animation on the visible step and calls showStep
 * only after that animation ends. showStep then sets visibility, the label, the dots and the
 * entrance animations for the target step. The field currentStep links the two methods, because it
 * names the step that goStep animates out next. Both the final button and Skip go through goMain,
 * which clears the task; when the launching intent marks a new user, a signup bonus grant is
 * requested once and its result and errors are discarded.
 */
package com.telrorix.king.activitiys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;

/**
 * Three-step onboarding flow. New users are granted the signup bonus if
 * eligible.
 *
 * <p>The Next / Get Started buttons animate the step transition and the
 * icon entrance. Skip goes straight to the main screen.</p>
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * Step bodies; showStep makes only the one for the requested step visible and hides the other
     * two.
     */
    private View step1, step2, step3;
    /**
     * Icon containers, one per step; each gets a pop animation and a delayed pulse when its step
     * is shown.
     */
    private View icon1, icon2, icon3;
    private View dot1, dot2, dot3;
    private TextView tvStepLabel;
    /**
     * The step on screen. It starts at 1, so the first goStep(1) skips the exit animation and goes
     * straight to showStep.
     */
    private int currentStep = 1;
    private boolean isNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        UiUtils.applyDarkSystemBars(this);

        // The extra defaults to false when it is absent, and then no bonus request is made.
        isNewUser = getIntent().getBooleanExtra("is_new_user", false);

        step1    = findViewById(R.id.step1);
        step2    = findViewById(R.id.step2);
        step3    = findViewById(R.id.step3);
        icon1    = findViewById(R.id.icon1Container);
        icon2    = findViewById(R.id.icon2Container);
        icon3    = findViewById(R.id.icon3Container);
        dot1     = findViewById(R.id.dot1);
        dot2     = findViewById(R.id.dot2);
        dot3     = findViewById(R.id.dot3);
        tvStepLabel = findViewById(R.id.tvStepLabel);

        // The callback ignores its result and any thrown exception is swallowed, so a failed grant
        // never stops onboarding.
        if (isNewUser) {
            try { FirebaseHelper.grantSignupBonusIfEligible((ok, b) -> { }); }
            catch (Exception ignored) { }
        }

        // Each Next press plays a click sound and a tap bounce before changing step; the bounce
        // runs alongside the step transition.
        findViewById(R.id.btnStep1Next).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            animateTap(v);
            goStep(2);
        });
        findViewById(R.id.btnStep2Next).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            animateTap(v);
            goStep(3);
        });
        findViewById(R.id.btnStep3Start).setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            animateTap(v);
            goMain();
        });
        // Skip plays the cancel sound and gives no tap bounce before leaving.
        findViewById(R.id.btnSkip).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            goMain();
        });

        // Because currentStep already equals 1, this goes straight to showStep and gives the first
        // step its entrance animations.
        goStep(1);
    }

    /**
     * Shrinks the view to 96% over 80 ms, then the end action scales it back to full size over 140
     * ms, for a 220 ms press bounce.
     */
    private void animateTap(View v) {
        if (v == null) return;
        v.animate()
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                .start();
    }

    /**
     * currentStep is updated right away, but the target only appears from onAnimationEnd. A
     * current step that is missing or not visible skips the exit animation.
     */
    private void goStep(int target) {
        if (currentStep != target) {
            // outAnim for current
            View current = stepView(currentStep);
            if (current != null && current.getVisibility() == View.VISIBLE) {
                Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.onboard_step_out);
                outAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation a) {}
                    @Override public void onAnimationRepeat(Animation a) {}
                    @Override public void onAnimationEnd(Animation a) {
                        // The old step is hidden only here, so it stays visible for the whole exit
                        // animation; showStep then sets it GONE again, which changes nothing.
                        current.setVisibility(View.GONE);
                        showStep(target);
                    }
                });
                current.startAnimation(outAnim);
            } else {
                showStep(target);
            }
        } else {
            showStep(target);
        }
        currentStep = target;
    }

    /**
     * Maps 1 to 3 onto the step views; any other number yields null, which callers treat as
     * nothing to animate.
     */
    private View stepView(int n) {
        switch (n) {
            case 1: return step1;
            case 2: return step2;
            case 3: return step3;
            default: return null;
        }
    }

    private View iconView(int n) {
        switch (n) {
            case 1: return icon1;
            case 2: return icon2;
            case 3: return icon3;
            default: return null;
        }
    }

    /**
     * Dots fill cumulatively: for n = 2, dots 1 and 2 get the active background and dot 3 the
     * inactive one.
     */
    private void showStep(int n) {
        if (step1 != null) step1.setVisibility(n == 1 ? View.VISIBLE : View.GONE);
        if (step2 != null) step2.setVisibility(n == 2 ? View.VISIBLE : View.GONE);
        if (step3 != null) step3.setVisibility(n == 3 ? View.VISIBLE : View.GONE);

        // Update step label.
        if (tvStepLabel != null) tvStepLabel.setText("STEP " + n + " OF 3");

        setDot(dot1, n >= 1);
        setDot(dot2, n >= 2);
        setDot(dot3, n >= 3);

        // Animate in the body of the new step.
        View v = stepView(n);
        if (v != null) {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.onboard_step_in));
        }

        // Pop the icon.
        View icon = iconView(n);
        if (icon != null) {
            icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.onboard_icon_pop));
            // After the pop settles, run a single scale pulse to draw the
            // user's eye to the icon.
            icon.postDelayed(() -> {
                // The pulse starts 900 ms after the pop and takes 1.4 s in all, 700 ms up to 106%
                // and 700 ms back. The finishing check in both stages stops it from animating once
                // the activity is leaving.
                if (isFinishing() || isDestroyed()) return;
                icon.animate()
                        .scaleX(1.06f).scaleY(1.06f)
                        .setDuration(700)
                        .withEndAction(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            icon.animate()
                                    .scaleX(1f).scaleY(1f)
                                    .setDuration(700)
                                    .start();
                        })
                        .start();
            }, 900);
        }
    }

    /**
     * A missing dot view is skipped so that layouts without it do not crash.
     */
    private void setDot(View dot, boolean active) {
        if (dot == null) return;
        dot.setBackgroundResource(active
                ? R.drawable.bg_step_dot_active_modern
                : R.drawable.bg_step_dot_inactive_modern);
    }

    /**
     * NEW_TASK combined with CLEAR_TASK leaves the main screen as the only activity in a fresh
     * task, so Back cannot return to onboarding. The fade transition is set right after
     * startActivity so that it applies to this switch.
     */
    private void goMain() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
