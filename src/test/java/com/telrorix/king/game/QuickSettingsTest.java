/*
 * Drives the in-game controls of a game against a bot: the first-game tutorial, the rules button,
 * and the quick settings dialog behind a floating handle. The handle reads raw touches, so tap
 * sends a down and an up event instead of calling performClick. Each dialog button is checked on
 * its own label and on what it changes: the sound settings, the voice participant node in the
 * database, the started activity, and the saved theme together with AppCompat's night mode. The
 * microphone permission is granted first so the voice toggle turns on without a prompt.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.HowToPlayActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.ThemeManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The in-game quick settings (sound, voice, theme), the rules and the tutorial replay. */
public class QuickSettingsTest extends GameCase {

    /** A tap on the floating settings handle, which reads raw touches. */
    private static void tap(View v) {
        // Both events share the down time and the point (5, 5) inside the view; the up event comes
        // 50 ms later, and the 300 ms pause afterwards lets the handle respond.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        pass(300);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void soundVoiceThemeRulesAndTutorialFromTheGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String asha = account("Asha", "asha@example.com");
        String game = newGame("classic", "131313", seat(asha, "Asha"), seat("BOT_r1", "Rohan"));
        GameActivity a = openGame(game).get();

        // The tutorial shows on the first game; skip it, then replay it.
        View tutorial = a.findViewById(R.id.tutorialRoot);
        // The tutorial overlay is visible when the game opens. Skipping hides it after 600 ms, and
        // replay shows it again from its welcome title.
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        a.findViewById(R.id.btnTutorialSkip).performClick();
        pass(600);
        assertEquals(View.GONE, tutorial.getVisibility());
        a.findViewById(R.id.btnTutorialReplay).performClick();
        pass(300);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals("Welcome to Dice King 🎲", ((TextView) a.findViewById(R.id.tvTutorialTitle)).getText().toString());
        a.findViewById(R.id.btnTutorialSkip).performClick();
        pass(600);

        a.findViewById(R.id.btnRules).performClick();
        // Only the started intent is checked; Robolectric does not build the rules screen from it.
        assertEquals(HowToPlayActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        View handle = a.findViewById(R.id.fabGameSettings);
        // Two taps are needed each time the dialog is opened from the handle.
        tap(handle);  // the first tap only opens the handle
        tap(handle);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog repeats the game's details: its code, the entry of the classic mode and its
        // target score.
        assertEquals("CODE 131313", text(d, R.id.tvQuickSettingsCode));
        assertEquals("10 coins", text(d, R.id.tvQuickSettingsEntry));
        assertEquals("First to 100", text(d, R.id.tvQuickSettingsTarget));

        d.findViewById(R.id.btnQuickSettingsSound).performClick();
        assertEquals("🔇 Speaker OFF", text(d, R.id.btnQuickSettingsSound));
        // One speaker button switches both sound effects and background music off; turning it back
        // on is checked on the effects only.
        assertFalse(SoundManager.get(a).isSfxEnabled());
        assertFalse(SoundManager.get(a).isBgmEnabled());
        d.findViewById(R.id.btnQuickSettingsSound).performClick();
        assertEquals("🔊 Speaker ON", text(d, R.id.btnQuickSettingsSound));
        assertTrue(SoundManager.get(a).isSfxEnabled());

        assertEquals("🎙 Voice chat OFF", text(d, R.id.btnQuickSettingsVoice));
        d.findViewById(R.id.btnQuickSettingsVoice).performClick();
        pass(300);
        // Turning voice on writes micEnabled true under this player's voice participant node, read
        // back from the database after 300 ms.
        assertEquals("🎙 Voice chat ON", text(d, R.id.btnQuickSettingsVoice));
        assertEquals(true, read(FirebaseHelper.activeGames().child(game)
                .child("voice/participants").child(asha).child("micEnabled")).getValue(Boolean.class));

        d.findViewById(R.id.btnQuickSettingsRules).performClick();
        // The dialog's rules button closes the dialog and then starts the rules screen.
        assertFalse(d.isShowing());
        assertEquals(HowToPlayActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        tap(handle);
        tap(handle);
        d = ShadowDialog.getLatestDialog();
        // The theme row reports dark mode before the switch; choosing light saves MODE_LIGHT and
        // sets AppCompat's default night mode to MODE_NIGHT_NO.
        assertEquals("Theme: Dark mode active", text(d, R.id.tvQuickSettingsThemeState));
        // The screen is then recreated in the new theme; AppCompat and GameActivity each ask for
        // it, which Android merges into one relaunch and Robolectric cannot, so the clock stays.
        d.findViewById(R.id.btnQuickThemeLight).performClick();
        assertFalse(d.isShowing());
        assertEquals(ThemeManager.MODE_LIGHT, ThemeManager.getSavedMode(a));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
