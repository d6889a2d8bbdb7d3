package com.telrorix.king.activitiys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.utils.UiUtils;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Launcher screen: shows the splash briefly, then opens the lobby when a user is signed in,
 * otherwise the login screen.
 */
public class SplashScreen extends AppCompatActivity {

    private static final long SPLASH_DELAY_MS = 1000L;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        UiUtils.applyDarkSystemBars(this);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Leaving the splash early (Back) must not open the next screen afterwards.
            if (isFinishing() || isDestroyed()) return;
            boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null;
            startActivity(new Intent(this, signedIn ? MainActivity.class : LoginActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }, SPLASH_DELAY_MS);
    }
}
