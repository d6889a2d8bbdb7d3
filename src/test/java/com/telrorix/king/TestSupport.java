package com.telrorix.king;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/**
 * Base of the tests: each starts with the host online and ends with the in-memory stand-ins
 * cleared. Static helpers drive the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    @Before
    public void online() {
        // Animation frames run only as the clock moves, so endless animations can't spin idle().
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        hostOnline();
    }

    @After
    public void clearStandIns() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        BillingClient.resetForTests();
    }

    /** Gives the host a validated internet connection and tells the app's network callbacks. */
    public static void hostOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        idle(1000);
    }

    /** Runs the main looper's due work and moves its clock on by the given time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Makes an account on the sign-in stand-in and its users/{uid} node through
     * FirebaseHelper.ensureUser, as the sign-in screens do; leaves it signed in.
     */
    public static String account(String name, String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        idle(100);
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        u.updateProfile(new com.google.firebase.auth.UserProfileChangeRequest.Builder()
                .setDisplayName(name).build());
        FirebaseHelper.ensureUser(u, ok -> { });
        idle(100);
        return u.getUid();
    }

    /** Switches the signed-in account, as another device would be. */
    public static void signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123");
        idle(100);
    }

    /** Starts the Activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no Activity started from " + from.getClass().getSimpleName(), i);
        org.junit.Assert.assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }
}
