/*
 * Collects sign-up details and an optional avatar, creates an email/password Firebase
 * Authentication account, then writes the profile to the Realtime Database and, when a referral
 * code was entered, credits coins before opening onboarding. Picking an avatar goes through the
 * imagePicker launcher into loadPickedImage, which decodes a downsampled bitmap, shows it and
 * stores it as a base64 JPEG data URL in selectedPhotoBase64 for handleSignUp to read later.
 * Sign-up runs as a chain of callbacks: account creation, then FirebaseHelper.ensureUser, then the
 * profile update, then applyReferralCode, whose completion runnable calls finishSignUp to clear
 * the task and start OnboardingActivity.
 */
package com.telrorix.king.activitiys;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.views.LoadingView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignUpActivity extends AppCompatActivity {

    private MaterialButton btnSignUp;
    private MaterialCardView googleSignUpButton;
    private EditText etFullName, etEmail, etPassword, etConfirmPassword, etReferralCode;
    private CheckBox cbAgree;
    private TextView tvGoToLogin, tvUploadProfile, tvTermsLink;
    private ImageView ivProfileImage, ivCameraIcon;
    private ImageView btnTogglePassword, btnToggleConfirmPassword, btnBack;

    private FirebaseAuth auth;
    private View avatarPickerContainer;

    /**
     * Flipped by the eye buttons; true means the matching field currently shows its text in plain
     * form.
     */
    private boolean passwordVisible = false;
    private boolean confirmPasswordVisible = false;
    /** Compressed base64-jpeg (or "" for none) — saved into RTDB photoUrl. */
    private String selectedPhotoBase64 = "";

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; a cancelled pick, or a result without a Uri, leaves the current
     * avatar and selectedPhotoBase64 unchanged.
     */
    private final ActivityResultLauncher<Intent> imagePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) loadPickedImage(uri);
                }
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        UiUtils.applyDarkSystemBars(this);

        auth = FirebaseAuth.getInstance();
        // bind must run first, since setupListeners and runEntryAnimations dereference the view
        // fields it fills.
        bind();
        setupListeners();
        runEntryAnimations();
    }

    private void bind() {
        btnSignUp              = findViewById(R.id.btnSignUp);
        googleSignUpButton     = findViewById(R.id.googleSignUpButton);
        etFullName             = findViewById(R.id.etFullName);
        etEmail                = findViewById(R.id.etEmail);
        etPassword             = findViewById(R.id.etPassword);
        etConfirmPassword      = findViewById(R.id.etConfirmPassword);
        etReferralCode         = findViewById(R.id.etReferralCode);
        cbAgree                = findViewById(R.id.cbAgree);
        tvGoToLogin            = findViewById(R.id.tvGoToLogin);
        tvUploadProfile        = findViewById(R.id.tvUploadProfile);
        tvTermsLink            = findViewById(R.id.tvTermsLink);
        ivProfileImage         = findViewById(R.id.ivProfileImage);
        ivCameraIcon           = findViewById(R.id.ivCameraIcon);
        btnTogglePassword      = findViewById(R.id.btnTogglePassword);
        btnToggleConfirmPassword = findViewById(R.id.btnToggleConfirmPassword);
        btnBack                = findViewById(R.id.btnBack);
        avatarPickerContainer  = findViewById(R.id.avatarPickerContainer);
    }

    /** Tiny staggered entrance: card slides up + fades in, avatar fades + scales. */
    private void runEntryAnimations() {
        // Any exception is swallowed so a missing view or animation problem never blocks the form;
        // the avatar starts after 80 ms and the card after 200 ms, so the avatar leads the card
        // in.
        try {
            View card = findViewById(R.id.signupCard);
            if (card != null) {
                card.setAlpha(0f);
                card.setTranslationY(60f);
                card.animate().alpha(1f).translationY(0f)
                        .setStartDelay(200).setDuration(500).start();
            }
            if (avatarPickerContainer != null) {
                avatarPickerContainer.setAlpha(0f);
                avatarPickerContainer.setScaleX(0.85f);
                avatarPickerContainer.setScaleY(0.85f);
                avatarPickerContainer.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setStartDelay(80).setDuration(450).start();
            }
        } catch (Exception ignored) {}
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> { SoundManager.get(this).play("cancel"); finish(); });

        btnSignUp.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            animateTap(v);
            handleSignUp();
        });
        googleSignUpButton.setOnClickListener(v -> {
            SoundManager.get(this).play("click");
            // Routes to LoginActivity.
            startActivity(new Intent(this, LoginActivity.class));
            // Finishing here removes the sign-up screen from the back stack, so back from the
            // login screen does not return to it.
            finish();
        });
        // Closes this screen instead of starting a new login activity.
        tvGoToLogin.setOnClickListener(v -> { SoundManager.get(this).play("click"); finish(); });

        tvTermsLink.setOnClickListener(v ->
                startActivity(new Intent(this, TermsActivity.class)));

        avatarPickerContainer.setOnClickListener(v -> openImagePicker());
        tvUploadProfile.setOnClickListener(v -> openImagePicker());

        // Each tap flips the stored flag and reapplies the input type, so the flag and the field's
        // display stay in step.
        btnTogglePassword.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            applyVisibility(etPassword, passwordVisible);
        });
        btnToggleConfirmPassword.setOnClickListener(v -> {
            confirmPasswordVisible = !confirmPasswordVisible;
            applyVisibility(etConfirmPassword, confirmPasswordVisible);
        });
    }

    /**
     * Switches between a visible-text and a masked password input type; the cursor is then moved
     * back to the end of the text so typing continues after what was already entered.
     */
    private void applyVisibility(EditText et, boolean visible) {
        if (visible) {
            et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | android.text.InputType.TYPE_TEXT_VARIATION_NORMAL);
        } else {
            et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        et.setSelection(et.getText().length());
    }

    private void openImagePicker() {
        SoundManager.get(this).play("click");
        // Asks a gallery app to pick from external image storage; the chosen Uri comes back
        // through imagePicker.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imagePicker.launch(i);
    }

    /**
     * Decodes a sampled bitmap with both sides at least 256, shows it, then fits it inside 256x256
     * and stores it as a JPEG at quality 70 behind a data URL prefix. Example: a 4000x3000 photo
     * decodes at sample size 8 to about 500x375, then scales by 0.512 to 256x192. The field is
     * assigned last, so any failure keeps the previous selection and only shows a toast.
     */
    private void loadPickedImage(Uri uri) {
        try {
            Bitmap bmp = decodeSampled(getContentResolver(), uri, 256);
            // A null bitmap means the stream could not be decoded; the earlier choice is kept
            // without a message.
            if (bmp == null) return;
            ivProfileImage.setImageBitmap(bmp);
            ivCameraIcon.setVisibility(View.GONE);
            // scale down and compress before encoding
            Bitmap scaled = scaleDown(bmp, 256);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            selectedPhotoBase64 = "data:image/jpeg;base64,"
                    + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            SoundHelper.errorToast(this, "Could not load image");
        }
    }

    /**
     * Decodes the image at the largest power-of-two reduction that keeps both sides at least
     * minSize, so a full-size photo is never held in memory.
     */
    static Bitmap decodeSampled(ContentResolver resolver, Uri uri, int minSize) throws IOException {
        // The first pass only reads the image bounds into outWidth and outHeight, without
        // allocating pixels.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream probe = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(probe, null, opts);
        // The first stream has been consumed by the bounds pass, so a second stream is opened for
        // the real decode.
        if (probe != null) probe.close();
        opts.inSampleSize = 1;
        // Doubles the sample size while the next halving still keeps both sides at or above
        // minSize. Example with minSize 256 and 4000x3000: 2 gives 2000x1500, 4 gives 1000x750, 8
        // gives 500x375, and 16 would give 250 wide, so the loop stops at 8. An image already
        // narrower than 512 on either side stays at 1.
        while (opts.outWidth / (opts.inSampleSize * 2) >= minSize
                && opts.outHeight / (opts.inSampleSize * 2) >= minSize) opts.inSampleSize *= 2;
        opts.inJustDecodeBounds = false;
        InputStream in = resolver.openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
        if (in != null) in.close();
        return bmp;
    }

    /**
     * Fits the bitmap inside a maxSize square while keeping its aspect ratio, using the smaller of
     * the two ratios. Example with 300x200 and 256: ratio 0.853 gives 256x171. When the image
     * already fits, ratio is at least 1 and the same bitmap instance is returned.
     */
    static Bitmap scaleDown(Bitmap src, int maxSize) {
        int w = src.getWidth(), h = src.getHeight();
        float ratio = Math.min((float) maxSize / w, (float) maxSize / h);
        if (ratio >= 1f) return src;
        return Bitmap.createScaledBitmap(src, Math.round(w * ratio), Math.round(h * ratio), true);
    }

    /** Tiny press-and-release scale animation. */
    private void animateTap(View v) {
        if (v == null) return;
        // Shrinks to 96% over 80 ms, then the end action restores full size over 140 ms.
        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).withEndAction(
                () -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        ).start();
    }

    /**
     * Validates the fields in order and stops at the first failure with a toast. All values are
     * trimmed by textOf, so surrounding spaces in either password field are dropped before the
     * length and match checks. The referral code is uppercased with Locale.ROOT so the result does
     * not depend on the device language; the equalTo lookup then matches stored codes only in that
     * exact form.
     */
    private void handleSignUp() {
        String name     = textOf(etFullName);
        String email    = textOf(etEmail);
        String pwd      = textOf(etPassword);
        String confirm  = textOf(etConfirmPassword);
        String referCode= textOf(etReferralCode).toUpperCase(Locale.ROOT);

        // The length check also catches a one-letter name; a name of only spaces trims to empty.
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            SoundHelper.errorToast(this, "Enter your full name"); return; }
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            SoundHelper.errorToast(this, "Enter a valid email"); return; }
        if (pwd.length() < 6) {
            SoundHelper.errorToast(this, "Password must be at least 6 chars"); return; }
        if (!pwd.equals(confirm)) {
            SoundHelper.errorToast(this, "Passwords do not match"); return; }
        if (!cbAgree.isChecked()) {
            SoundHelper.errorToast(this, "Please accept Terms & Conditions"); return; }

        showLoading("Creating account", "Setting things up…");
        // The button is disabled against a second submission while the request runs; only the
        // failure path re-enables it and hides the loader, because success leaves this screen.
        btnSignUp.setEnabled(false);

        auth.createUserWithEmailAndPassword(email, pwd).addOnCompleteListener(t -> {
            // Failure covers both an unsuccessful task and a missing current user; the toast shows
            // the exception message when there is one.
            if (!(t.isSuccessful() && auth.getCurrentUser() != null)) {
                btnSignUp.setEnabled(true);
                hideLoading();
                SoundHelper.errorToast(this, "Sign-up failed: " + (t.getException() != null ? t.getException().getMessage() : ""));
                return;
            }
            FirebaseUser fu = auth.getCurrentUser();
            UserProfileChangeRequest.Builder b = new UserProfileChangeRequest.Builder().setDisplayName(name);
            // The display-name update is not awaited; the chain continues immediately.
            fu.updateProfile(b.build());

            // Ensure the base user node, then save name + photoUrl and optionally apply referral
            FirebaseHelper.ensureUser(fu, ok -> {
                // updateChildren writes only the listed keys, so photoUrl is added only when an
                // image was picked and an empty selection leaves any existing photoUrl untouched.
                Map<String,Object> updates = new HashMap<>();
                updates.put("name", name);
                if (!TextUtils.isEmpty(selectedPhotoBase64)) updates.put("photoUrl", selectedPhotoBase64);
                FirebaseHelper.user(fu.getUid()).updateChildren(updates);

                // With a code, navigation waits for applyReferralCode to call its runnable;
                // without one it happens at once.
                if (!TextUtils.isEmpty(referCode)) {
                    applyReferralCode(referCode, fu.getUid(), () -> finishSignUp(true));
                } else {
                    finishSignUp(true);
                }
            });
        });
    }

    /** Reads /users where referralCode == code; if found, credits +50 to referrer & +10 to new user. */
    private void applyReferralCode(String code, String myUid, Runnable done) {
        // Reads at most one user whose referralCode equals code, once. done runs exactly once on
        // every path: no match, a null key or the user's own uid, a cancelled read, or after the
        // new user's coin transaction completes. The referrer's two transactions are started
        // without waiting for their results.
        FirebaseHelper.users()
                .orderByChild("referralCode").equalTo(code).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(@NonNull DataSnapshot snap) {
                        if (!snap.exists()) { done.run(); return; }
                        // Children of the query snapshot are user nodes keyed by uid, so the first
                        // child's key is the referrer's uid.
                        DataSnapshot first = snap.getChildren().iterator().next();
                        String referrerUid = first.getKey();
                        // Entering one's own code gives no credit and finishes sign-up normally.
                        if (referrerUid == null || referrerUid.equals(myUid)) { done.run(); return; }
                        // bonus to referrer
                        DatabaseReference referrerCoins = FirebaseHelper.user(referrerUid).child("coins");
                        referrerCoins.runTransaction(new Transaction.Handler() {
                            // The handler may run again if the value changes concurrently, so it
                            // recomputes from currentData each time; a missing value counts as 0,
                            // so null becomes 50 and 120 becomes 170.
                            @Override public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                Long c = currentData.getValue(Long.class);
                                currentData.setValue((c == null ? 0L : c) + 50L);
                                return Transaction.success(currentData);
                            }
                            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {}
                        });
                        // Adds one to the referrer's count, with a missing count treated as 0.
                        FirebaseHelper.user(referrerUid).child("referralCount")
                                .runTransaction(new Transaction.Handler() {
                                    @Override public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                        Long c = currentData.getValue(Long.class);
                                        currentData.setValue((c == null ? 0L : c) + 1L);
                                        return Transaction.success(currentData);
                                    }
                                    @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {}
                                });
                        // bonus to new user + record referredBy
                        Map<String,Object> myUpdates = new HashMap<>();
                        // Records who referred this user and which code was used.
                        myUpdates.put("referredBy", referrerUid);
                        myUpdates.put("appliedCode", code);
                        FirebaseHelper.user(myUid).updateChildren(myUpdates);
                        // Adds 10 coins to the new user, with a missing balance treated as 0.
                        FirebaseHelper.user(myUid).child("coins").runTransaction(new Transaction.Handler() {
                            @Override public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                Long c = currentData.getValue(Long.class);
                                currentData.setValue((c == null ? 0L : c) + 10L);
                                return Transaction.success(currentData);
                            }
                            // Runs done whether or not the transaction committed or failed, so
                            // sign-up always proceeds to onboarding.
                            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                                done.run();
                            }
                        });
                    }
                    // A failed or denied read skips the referral and still finishes sign-up.
                    @Override public void onCancelled(@NonNull DatabaseError error) { done.run(); }
                });
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes onboarding the only activity in the task, so back
     * cannot return to sign-up or login; this screen always passes true for is_new_user.
     */
    private void finishSignUp(boolean isNewUser) {
        Intent i = new Intent(this, OnboardingActivity.class);
        i.putExtra("is_new_user", isNewUser);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Returns the trimmed text, or an empty string when the field has no text.
     */
    private String textOf(EditText et) { return et.getText() == null ? "" : et.getText().toString().trim(); }

    /**
     * Both loader helpers swallow exceptions so a loading-overlay problem never interrupts
     * sign-up.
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
