/*
 * Signs a user in with Firebase email-and-password auth, and also offers a password-reset email
 * and a link to sign-up. handleLogin validates input locally, shows a loading overlay and disables
 * the button before calling Firebase. On success it calls FirebaseHelper.ensureUser, whose
 * callback runs openLobby to clear the task and start MainActivity. On failure the button is
 * re-enabled and the overlay hidden, so the user can try again.
 */
package com.telrorix.king.activitiys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.views.LoadingView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Email + password sign-in, password reset and the link to sign-up.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailInput, passwordInput;
    private View btnLogin, forgotPasswordText, tvGoToSignUp;

    private FirebaseAuth auth;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        UiUtils.applyDarkSystemBars(this);

        auth = FirebaseAuth.getInstance();

        emailInput         = findViewById(R.id.emailInput);
        passwordInput      = findViewById(R.id.passwordInput);
        btnLogin           = findViewById(R.id.btnLogin);
        forgotPasswordText = findViewById(R.id.forgotPasswordText);
        tvGoToSignUp       = findViewById(R.id.tvGoToSignUp);

        btnLogin.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            animateTap(v);
            handleLogin();
        });
        forgotPasswordText.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            handleForgotPassword();
        });
        tvGoToSignUp.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            startActivity(new Intent(this, SignUpActivity.class));
        });
    }

    private void handleLogin() {
        String email = textOf(emailInput);
        String pwd   = textOf(passwordInput);

        // textOf trims both fields, so spaces around the password are removed before it is checked
        // or sent. "abc12" fails the 6-character check without any network call.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            SoundHelper.errorToast(this, "Enter a valid email"); return; }
        if (pwd.length() < 6) {
            SoundHelper.errorToast(this, "Password must be at least 6 chars"); return; }

        showLoading("Signing in", "Please wait…");
        // Keeps a second tap from starting a parallel sign-in while the first is still pending.
        btnLogin.setEnabled(false);

        auth.signInWithEmailAndPassword(email, pwd).addOnCompleteListener(t -> {
            // A successful task with no current user is also treated as a failure. The exception
            // message is appended when one exists.
            if (!(t.isSuccessful() && auth.getCurrentUser() != null)) {
                btnLogin.setEnabled(true);
                hideLoading();
                SoundHelper.errorToast(this, "Login failed: " + (t.getException() != null ? t.getException().getMessage() : ""));
                return;
            }
            FirebaseUser fu = auth.getCurrentUser();
            // The callback's flag is not checked, so the lobby opens whenever ensureUser calls
            // back.
            FirebaseHelper.ensureUser(fu, ok -> openLobby());
        });
    }

    private void handleForgotPassword() {
        String email = textOf(emailInput);
        // The reset link goes to the address typed in the email field, which must pass the same
        // pattern check used for sign-in.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            SoundHelper.errorToast(this, "Enter your email first"); return; }

        auth.sendPasswordResetEmail(email).addOnCompleteListener(t -> {
            if (t.isSuccessful()) {
                SoundHelper.infoToast(this, "Password reset link sent to " + email);
            } else {
                SoundHelper.errorToast(this, "Reset failed: " + (t.getException() != null ? t.getException().getMessage() : ""));
            }
        });
    }

    private void openLobby() {
        hideLoading();
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops this screen and everything under it, so Back from the
        // lobby cannot return to login.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /** Tiny press-and-release scale animation. */
    private void animateTap(View v) {
        if (v == null) return;
        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).withEndAction(
                () -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        ).start();
    }

    /**
     * Returns the trimmed text, or an empty string when the field's text is null.
     */
    private String textOf(EditText et) { return et.getText() == null ? "" : et.getText().toString().trim(); }

    /**
     * Overlay errors are swallowed, so a failure to show or hide the loading view cannot interrupt
     * the sign-in flow.
     */
    private void showLoading(String title, String subtitle) {
        try { View host = findViewById(android.R.id.content); LoadingView.show(host, title, subtitle); }
        catch (Exception ignored) {}
    }
    private void hideLoading() {
        try { View host = findViewById(android.R.id.content); LoadingView.hide(host); }
        catch (Exception ignored) {}
    }
}
