/*
 * Opens a live game as a spectator, either from a row on the Social Watch tab or by typing its
 * code, and checks the screen stays read-only until the game ends. liveGame starts an engine for
 * the human seat, which hosts the game, and each test later quits that engine or stops it.
 * watchTab opens the lobby and switches to the Social tab and then to Watch, waiting for the live
 * list to load. The spectator screen is a GameActivity whose roll button is relabelled as an exit
 * button.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A live game opened from the Social Watch tab or by its code, read-only, closed at its end. */
public class SpectateTest extends GameCase {

    /**
     * Shared between liveGame and the test bodies, so a test can end the game through it or stop
     * it.
     */
    private LiveSyncEngine raviPhone;

    /** A game Ravi plays against a bot on his phone, which hosts it; Meera is signed in here. */
    private String liveGame(String playMode, String code) {
        String ravi = account("Ravi", "ravi@example.com");
        account("Meera", "meera@example.com");
        String game = newGame(playMode, code, seat(ravi, "Ravi"), seat("BOT_r1", "Rohan"));
        // The engine is built for the human seat and started before any screen opens; the one
        // second afterwards lets the game become live before the Watch list is read.
        raviPhone = new LiveSyncEngine(game, ravi, null);
        raviPhone.start();
        pass(1000);
        return game;
    }

    private static MainActivity watchTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navSocial).performClick();
        pass(500);
        main.findViewById(R.id.tabWatch).performClick();
        pass(1000);
        return main;
    }

    private static String text(GameActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void watchFromTheWatchTabUntilTheGameEnds() {
        String game = liveGame("classic", "555555");
        MainActivity main = watchTab();
        RecyclerView list = main.findViewById(R.id.rvWatchGames);
        View row = list.getChildAt(0);
        // The first row of the Watch list must carry this game's code before its watch button is
        // used.
        assertEquals("Code 555555", ((TextView) row.findViewById(R.id.tvWgCode)).getText().toString());
        row.findViewById(R.id.btnWgWatch).performClick();
        GameActivity watch = next(main, GameActivity.class);
        pass(1000);

        // The status line names whoever the host engine reports as on turn: seat 0 is the human,
        // seat 1 the bot.
        String turn = raviPhone.getCurrentTurn() == 0 ? "Ravi" : "Rohan";
        assertEquals("👀 Spectating • " + turn + "'s Turn", text(watch, R.id.tvYourTurn));
        assertEquals("👋  EXIT WATCH", text(watch, R.id.btnRollDice));
        assertEquals(View.GONE, watch.findViewById(R.id.btnQuickGift).getVisibility());
        assertEquals(View.GONE, watch.findViewById(R.id.btnToggleSocial).getVisibility());
        assertEquals(View.GONE, watch.findViewById(R.id.btnGameVoiceToggle).getVisibility());
        // Read-only: no engine, no seat, no presence for the spectator.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // Either no service was queued or the queued one is not the game service, and presence
        // keeps a single child after the spectator joins.
        assertTrue(svc == null || !GameForegroundService.class.getName().equals(svc.getComponent().getClassName()));
        assertEquals(1, read(FirebaseHelper.activeGames().child(game).child("presence")).getChildrenCount());

        raviPhone.quitGame();
        pass(1000);
        // Once the human quits, the bot is the only seat left and wins; the status line and a
        // toast report the end, and one more second later the screen is finishing.
        assertEquals("🏁 Match finished • Winner: Rohan", text(watch, R.id.tvYourTurn));
        assertEquals("Match khatam ho gaya", ShadowToast.getTextOfLatestToast());
        pass(1000);
        assertTrue(watch.isFinishing());
    }

    @Test
    public void watchByCodeShowsExitNotRollInHoldAndRoll() {
        liveGame("holdroll", "666666");
        MainActivity main = watchTab();
        EditText code = main.findViewById(R.id.etWatchCode);
        code.setText("999999");
        main.findViewById(R.id.btnWatchByCode).performClick();
        pass(300);
        // A code with no live game shows a toast and starts no activity; the real code then opens
        // the spectator screen.
        assertEquals("Is code ka live game abhi nahi mila", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());

        code.setText("666666");
        main.findViewById(R.id.btnWatchByCode).performClick();
        pass(300);
        GameActivity watch = next(main, GameActivity.class);
        pass(1000);
        // In hold-and-roll mode the roll button is relabelled for exit too, and a click finishes
        // the screen at once, with no wait.
        assertEquals("👋  EXIT WATCH", text(watch, R.id.btnRollDice));
        assertFalse(watch.isFinishing());
        watch.findViewById(R.id.btnRollDice).performClick();
        assertTrue(watch.isFinishing());
        raviPhone.stop();
    }
}
