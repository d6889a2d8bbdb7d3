/*
 * Starts the splash screen once signed out and once with an account signed in, and reads which
 * screen it hands off to. idle(2000) moves the clock far enough for that hand-off to happen before
 * the started intent is read.
 */
package com.telrorix.king.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telrorix.king.MainActivity;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.LoginActivity;
import com.telrorix.king.activitiys.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher opens the sign-in screen when signed out and the lobby when signed in. */
public class LaunchTest extends TestSupport {

    @Test
    public void signedOutGoesToLogin() {
        ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
        idle(2000);
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void signedInGoesToLobby() {
        account("Asha", "asha@example.com");
        SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle(2000);
        // The extra second lets the lobby run its start-up, so a lobby that finished itself
        // straight away would fail the check.
        MainActivity lobby = next(s, MainActivity.class);
        idle(1000);
        assertTrue(!lobby.isFinishing());
    }
}
