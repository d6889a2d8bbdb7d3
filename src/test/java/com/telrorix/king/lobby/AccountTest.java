/*
 * Drives the account screens with Robolectric against Firebase auth and database: sign-up and its
 * field checks, sign-in and password reset, the three-step onboarding and its one-time bonus,
 * logout from the profile tab, and editing the name and photo. Static helpers fill forms, let
 * posted work settle, finish view animations and read a database node once. Each test builds its
 * screens fresh and checks the next started intent, the toasts and the user node. The lobby and
 * login intents are checked against NEW_TASK to show the task is cleared.
 */
package com.telrorix.king.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.EditProfileActivity;
import com.telrorix.king.activitiys.LoginActivity;
import com.telrorix.king.activitiys.OnboardingActivity;
import com.telrorix.king.activitiys.SignUpActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.social.PresenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** Sign up, sign in, onboarding, log out and edit profile, driven through their screens. */
public class AccountTest extends TestSupport {

    /**
     * Tests mask the intent's flags with this and compare, so both flags must be set while any
     * others are ignored.
     */
    static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /**
     * The app's singletons live as long as the process; here one process runs many tests, so the
     * one given is dropped and made again for this test's App, as a fresh start would.
     */
    static void renew(Class<?> singleton) throws Exception {
        // The class must have a static field named INSTANCE and a static init(Application);
        // without them the call throws NoSuchFieldException or NoSuchMethodException.
        Field f = singleton.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        // The field is cleared before init runs, as it would be at a fresh start.
        f.set(null, null);
        singleton.getMethod("init", Application.class).invoke(null, RuntimeEnvironment.getApplication());
    }

    /** Lets chains of posted work run, moving the clock a little at a time. */
    static void settle() {
        // Ten steps of 50 ms, 500 ms in all; small steps let each posted task schedule the next
        // before the clock passes it.
        for (int i = 0; i < 10; i++) idle(50);
    }

    /**
     * Robolectric draws no frames, so a view Animation never ends by itself; this plays the
     * frame that ends it, as the screen would.
     */
    static void endAnimation(View v) {
        Animation a = v.getAnimation();
        // With no animation set there is nothing to end.
        if (a == null) return;
        long now = SystemClock.uptimeMillis();
        // The first call at the current time starts the animation; the second lands 1 ms past its
        // duration hint, which ends it and runs its end listener; the 10 ms idle then runs
        // whatever that listener posted.
        a.getTransformation(now, new Transformation());
        a.getTransformation(now + a.computeDurationHint() + 1, new Transformation());
        idle(10);
    }

    /** Reads a database node as the app would, once. */
    static DataSnapshot read(com.google.firebase.database.DatabaseReference ref) {
        // The one-element array lets the lambda store the result; the loop idles up to five times
        // 20 ms, and null comes back if the read never completes.
        DataSnapshot[] out = new DataSnapshot[1];
        ref.get().addOnCompleteListener(t -> out[0] = t.getResult());
        for (int i = 0; i < 5 && out[0] == null; i++) idle(20);
        return out[0];
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills every field, sets the terms box, clicks sign up and settles, then returns the screen
     * so its started intents can be read.
     */
    static SignUpActivity signUpForm(String email, String pwd, String confirm, boolean agree) {
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(s, R.id.etFullName, "Asha Rao");
        type(s, R.id.etEmail, email);
        type(s, R.id.etPassword, pwd);
        type(s, R.id.etConfirmPassword, confirm);
        ((CheckBox) s.findViewById(R.id.cbAgree)).setChecked(agree);
        s.findViewById(R.id.btnSignUp).performClick();
        settle();
        return s;
    }

    @Test
    public void signUpCreatesTheAccountAndOpensOnboarding() throws Exception {
        // PresenceManager is renewed for this test's app, and the presence/online check below
        // depends on it.
        renew(PresenceManager.class);
        SignUpActivity s = signUpForm("asha@example.com", "secret123", "secret123", true);

        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), i.getComponent().getClassName());
        // The onboarding intent marks the user as new and clears the task, so back cannot return
        // to sign-up.
        assertTrue(i.getBooleanExtra("is_new_user", false));
        assertEquals(NEW_TASK, i.getFlags() & NEW_TASK);
        DataSnapshot u = read(FirebaseHelper.currentUser());
        assertEquals("Asha Rao", u.child("name").getValue(String.class));
        // A new user node starts with 100 coins, 50 free coins and a referral code beginning with
        // DICE.
        assertEquals(100L, (long) u.child("coins").getValue(Long.class));
        assertEquals(50L, (long) u.child("freeCoins").getValue(Long.class));
        assertTrue(u.child("referralCode").getValue(String.class).startsWith("DICE"));
        // The profile write keeps the presence that was there before it.
        assertEquals(Boolean.TRUE, u.child("presence").child("online").getValue(Boolean.class));
    }

    @Test
    public void signUpChecksEachField() {
        // Each row is email, password, confirm and the expected toast; the terms box is checked in
        // all of them, so only the named field is wrong, as in "abc12" being five characters, one
        // under six.
        String[][] cases = {
                {"asha@example", "secret123", "secret123", "Enter a valid email"},
                {"asha@example.com", "abc12", "abc12", "Password must be at least 6 chars"},
                {"asha@example.com", "secret123", "secret124", "Passwords do not match"},
        };
        for (String[] c : cases) {
            signUpForm(c[0], c[1], c[2], true);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        signUpForm("asha@example.com", "secret123", "secret123", false);
        assertEquals("Please accept Terms & Conditions", ShadowToast.getTextOfLatestToast());
        // None of the attempts signed anyone in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInOpensTheLobbyAndKeepsTheAccount() {
        String uid = account("Asha", "asha@example.com");
        // The balance is set to 37 after the account exists and the user is signed out, so reading
        // 37 after sign-in shows the node was not reset.
        FirebaseHelper.user(uid).child("coins").setValue(37L);
        FirebaseAuth.getInstance().signOut();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // getNextStartedActivity consumes the sign-up intent here, so the later read gets the
        // lobby intent.
        login.findViewById(R.id.tvGoToSignUp).performClick();
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        type(login, R.id.emailInput, "asha@example.com");
        // The reset uses the email already typed and needs no password.
        login.findViewById(R.id.forgotPasswordText).performClick();
        settle();
        assertEquals("Password reset link sent to asha@example.com", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordInput, "secret123");
        login.findViewById(R.id.btnLogin).performClick();
        settle();
        Intent i = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(NEW_TASK, i.getFlags() & NEW_TASK);
        assertEquals(uid, FirebaseHelper.uid());
        // ensureUser made the node once, at sign-up; signing in leaves the balance as it is.
        assertEquals(37L, (long) read(FirebaseHelper.currentUser()).child("coins").getValue(Long.class));
    }

    @Test
    public void signInRefusesWrongPasswordAndMalformedEmail() {
        account("Asha", "asha@example.com");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An email with no @ is refused with a toast.
        type(login, R.id.emailInput, "asha.example.com");
        type(login, R.id.passwordInput, "secret123");
        login.findViewById(R.id.btnLogin).performClick();
        settle();
        assertEquals("Enter a valid email", ShadowToast.getTextOfLatestToast());

        type(login, R.id.emailInput, "asha@example.com");
        type(login, R.id.passwordInput, "secret999");
        login.findViewById(R.id.btnLogin).performClick();
        settle();
        // A wrong password leaves no one signed in, starts nothing and leaves the login button
        // enabled for another try.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed: The password is invalid"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void onboardingGrantsTheBonusThenOpensTheLobby() {
        account("Asha", "asha@example.com");
        // The same new-user extra that sign-up puts on its onboarding intent.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), OnboardingActivity.class)
                .putExtra("is_new_user", true);
        OnboardingActivity o = Robolectric.buildActivity(OnboardingActivity.class, in).setup().get();
        settle();
        o.findViewById(R.id.btnStep1Next).performClick();
        // Each step leaves with an animation, and ending it is what moves the label to step 2 and
        // later shows step 3.
        endAnimation(o.findViewById(R.id.step1));
        assertEquals("STEP 2 OF 3", ((TextView) o.findViewById(R.id.tvStepLabel)).getText().toString());
        o.findViewById(R.id.btnStep2Next).performClick();
        endAnimation(o.findViewById(R.id.step2));
        assertEquals(View.VISIBLE, o.findViewById(R.id.step3).getVisibility());
        o.findViewById(R.id.btnStep3Start).performClick();
        settle();

        Intent i = shadowOf(o).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(NEW_TASK, i.getFlags() & NEW_TASK);
        DataSnapshot u = read(FirebaseHelper.currentUser());
        // The finished onboarding leaves 102 coins, one SIGNUP transaction and the bonus popup
        // marked pending for the lobby.
        assertEquals(102L, (long) u.child("coins").getValue(Long.class));
        assertEquals(Boolean.TRUE, u.child("signupBonusPopupPending").getValue(Boolean.class));
        assertEquals(1, signupRows(u));
    }

    @Test
    public void signupBonusIsGrantedOnce() {
        account("Asha", "asha@example.com");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), OnboardingActivity.class)
                .putExtra("is_new_user", true);
        // Two onboarding screens opened with the same extra still leave 102 coins and one SIGNUP
        // row.
        Robolectric.buildActivity(OnboardingActivity.class, in).setup();
        settle();
        Robolectric.buildActivity(OnboardingActivity.class, in).setup();
        settle();
        DataSnapshot u = read(FirebaseHelper.currentUser());
        assertEquals(102L, (long) u.child("coins").getValue(Long.class));
        assertEquals(1, signupRows(u));
    }

    /**
     * Counts the transactions of type SIGNUP; with no transactions node the loop runs zero times
     * and returns 0.
     */
    static int signupRows(DataSnapshot user) {
        int n = 0;
        for (DataSnapshot t : user.child("transactions").getChildren()) {
            if ("SIGNUP".equals(t.child("type").getValue(String.class))) n++;
        }
        return n;
    }

    @Test
    public void logoutFromProfileOpensLoginAsNewTask() {
        account("Asha", "asha@example.com");
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        lobby.findViewById(R.id.navProfile).performClick();
        settle();
        // Intents started while the lobby and its profile tab opened are cleared, so the next one
        // read is the one logout starts.
        shadowOf(lobby).clearNextStartedActivities();
        lobby.findViewById(R.id.menuLogout).performClick();
        settle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent i = shadowOf(lobby).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(NEW_TASK, i.getFlags() & NEW_TASK);
    }

    @Test
    public void editProfileSavesNameAndPhoto() {
        String uid = account("Asha", "asha@example.com");
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        settle();
        assertEquals("Asha", ((EditText) e.findViewById(R.id.etName)).getText().toString());

        // A 40×40 PNG is registered as the content of this uri, so the picked photo has real image
        // bytes to read.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(e.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        e.findViewById(R.id.btnPickPhoto).performClick();
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is delivered directly with the uri as its data, so no picker is shown.
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        type(e, R.id.etName, "Asha Rao");
        e.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        DataSnapshot u = read(FirebaseHelper.user(uid));
        assertEquals("Asha Rao", u.child("name").getValue(String.class));
        // The photo is stored inline as a base64 JPEG data URL, re-encoded from the PNG, and coins
        // are still there, so saving kept the rest of the user node.
        assertTrue(u.child("photoUrl").getValue(String.class).startsWith("data:image/jpeg;base64,"));
        assertNotNull(u.child("coins").getValue(Long.class));
    }
}
