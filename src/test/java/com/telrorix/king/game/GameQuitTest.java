/*
 * Drives the quit flow of a running game through the back arrow and its confirm dialog, then
 * checks the database and the screen that follows. The back helper opens the dialog and answers
 * it, and only returns the single child a list node must hold. The first test quits a game against
 * a bot: the game is finished with the bot's seat as winner, there is one LOSS transaction and one
 * match row, and the Loss screen names the winner. The second test cancels first and checks
 * nothing was written. It then quits a three-seat game that another engine is following, and the
 * game goes on without seat 0.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.LossActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Quitting asks first, marks the seat left, records a LOSS and shows the Loss screen. */
public class GameQuitTest extends GameCase {

    /** Taps the back arrow and answers the quit dialog. */
    private static void back(GameActivity a, boolean confirm) {
        a.findViewById(R.id.btnBack).performClick();
        // The dialog is taken as the latest one Robolectric recorded, so the back click must show
        // it at once; the isShowing check fails the test if the tap opened nothing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(confirm ? R.id.btnQuitConfirm : R.id.btnQuitCancel).performClick();
        pass(1000);
    }

    /**
     * Asserts the list has exactly one child and returns it, so a duplicate LOSS or match row
     * fails here instead of being skipped.
     */
    private static DataSnapshot only(DataSnapshot list) {
        assertEquals(1, list.getChildrenCount());
        return list.getChildren().iterator().next();
    }

    @Test
    public void quitMarksLeftRecordsLossAndShowsLossScreen() {
        String asha = account("Asha", "asha@example.com");
        // Seat 0 is the signed-in player and seat 1 the bot, which fixes the indexes the checks
        // below read.
        String game = newGame("classic", "333333", seat(asha, "Asha"), seat("BOT_r1", "Rohan"));
        GameActivity a = openGame(game).get();
        back(a, true);

        DataSnapshot g = read(FirebaseHelper.activeGames().child(game));
        assertEquals(true, g.child("leftGame/0").getValue(Boolean.class));
        assertEquals("FINISHED", g.child("status").getValue(String.class));
        // winnerIdx 1 is the bot: with two seats and seat 0 marked left, the only seat still in
        // play wins.
        assertEquals(1L, (long) g.child("winnerIdx").getValue(Long.class));
        DataSnapshot me = read(FirebaseHelper.user(asha));
        assertEquals(1L, (long) me.child("totalMatches").getValue(Long.class));
        DataSnapshot tx = only(me.child("transactions"));
        assertEquals("LOSS", tx.child("type").getValue(String.class));
        assertEquals(10L, (long) tx.child("amount").getValue(Long.class));
        DataSnapshot match = only(me.child("matches"));
        assertEquals("LOSS", match.child("result").getValue(String.class));
        assertEquals("QUIT", match.child("endReason").getValue(String.class));

        LossActivity loss = next(a, LossActivity.class);
        assertTrue(a.isFinishing());
        // The quitter's game screen is finishing and the Loss screen follows it; its header marks
        // a quit rather than a plain loss, and the winner name is the seat 1 player.
        assertEquals("🚪 You Quit", ((TextView) loss.findViewById(R.id.tvLossHeader)).getText().toString());
        assertEquals("Rohan", ((TextView) loss.findViewById(R.id.tvWinnerName)).getText().toString());
    }

    @Test
    public void cancelKeepsPlayingAndAQuitLeavesTheGameToTheOthers() {
        String ravi = account("Ravi", "ravi@example.com");
        String asha = account("Asha", "asha@example.com");
        String game = newGame("classic", "444444",
                seat(asha, "Asha"), seat(ravi, "Ravi"), seat("BOT_r1", "Rohan"));
        // A second engine for the other human is started before the game screen opens, so the test
        // can read the game as a remaining seat sees it.
        LiveSyncEngine raviPhone = new LiveSyncEngine(game, ravi, null);
        raviPhone.start();
        GameActivity a = openGame(game).get();

        back(a, false);
        assertFalse(a.isFinishing());
        // After a cancel the seat's leftGame flag is present and false, and no match row exists,
        // so cancelling writes no quit; a missing flag would fail the unboxing here.
        assertFalse(read(FirebaseHelper.activeGames().child(game).child("leftGame/0")).getValue(Boolean.class));
        assertFalse(read(FirebaseHelper.user(asha).child("matches")).exists());

        back(a, true);
        pass(3000);
        DataSnapshot g = read(FirebaseHelper.activeGames().child(game));
        // With two seats still in play the status stays STARTED; the other engine sees seat 0 as
        // left, the turn is not on seat 0, and that engine reports itself as host.
        assertEquals("STARTED", g.child("status").getValue(String.class));
        assertTrue(raviPhone.hasLeft(0));
        assertTrue(raviPhone.getCurrentTurn() != 0);
        assertTrue(raviPhone.isHost());
        // Exactly one LOSS transaction and one match row for the quitter, checked after the other
        // engine has had three more seconds to run.
        assertEquals(List.of("LOSS"), txTypes(asha));
        assertEquals(1, read(FirebaseHelper.user(asha).child("matches")).getChildrenCount());
        raviPhone.stop();
    }
}
