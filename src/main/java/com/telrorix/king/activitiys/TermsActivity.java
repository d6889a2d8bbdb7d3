/*
 * Shows the terms text with an entrance animation and closes when the user ticks the checkbox and
 * presses agree, or taps back. Acceptance is not returned to the caller, since finish is called
 * without a result; the sign-up screen relies on its own agreement checkbox.
 */
package com.telrorix.king.activitiys;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.google.android.material.button.MaterialButton;

public class TermsActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        UiUtils.applyDarkSystemBars(this);

        CheckBox cb = findViewById(R.id.cbAgree);
        MaterialButton btn = findViewById(R.id.btnAgree);
        View scroll = findViewById(R.id.termsScroll);

        // Entrance: scroll fade-in + agree-button slide-up
        try {
            // The text fades in while the agree button starts 40 px low and slides up after 180
            // ms.
            if (scroll != null) scroll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            if (btn != null) {
                btn.setAlpha(0f);
                btn.setTranslationY(40f);
                btn.animate().alpha(1f).translationY(0f).setStartDelay(180).setDuration(450).start();
            }
        } catch (Exception ignored) {}

        findViewById(R.id.ivBack).setOnClickListener(v -> {
            SoundManager.get(this).play("click"); finish();
        });
        // The agree handler is attached only when both the button and the checkbox exist in the
        // layout.
        if (btn != null && cb != null) {
            btn.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                // Mini scale-tap on press
                v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).withEndAction(
                        () -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
                // Pressing agree without the box ticked shows an error toast and keeps the screen
                // open.
                if (!cb.isChecked()) {
                    SoundHelper.errorToast(this, "Please accept terms"); return;
                }
                // Shows a confirmation toast, then closes the screen.
                SoundHelper.cancelToast(this, "Accepted");
                finish();
            });
        }
    }
}
