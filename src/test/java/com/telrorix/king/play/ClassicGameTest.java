/*
 * Plays whole games with the roll button under Robolectric, advancing simulated time in 100 ms
 * steps and polling the LiveSyncEngine for whose turn it is. One test plays a bot with the local
 * engine as host. The other seats a second human on a simulated second device that hosts and never
 * rolls, so timeouts decide the game. Both then read the active game node, the end screen, and
 * Asha's coins, transactions and match counters to check the payout of 100 − 40 + 78 = 138 for a
 * win.
 */
package com.telrorix.king.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.activitiys.MatchingActivity;
import com.telrorix.king.activitiys.ResultActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.Test;

/** A paid Classic game against a bot, played with the roll button to its end. */
public class ClassicGameTest extends PlayTest {

    @Test
    public void classicGameAgainstABotEndsWithTheWinnerPaidAndAResultScreen() {
        account("Asha", "asha@example.com");
        GameActivity game = Play.intoGame(Play.joinContest("1v1", 9));   // 40 coins, prize 80, first to 50
        String gameId = game.getIntent().getStringExtra("game_id");
        LiveSyncEngine engine = GameForegroundService.getEngine();
        // This device's engine hosts the bot game.
        assertTrue(engine.isHost());
        View roll = game.findViewById(R.id.btnRollDice);
        TextView turn = game.findViewById(R.id.tvYourTurn);
        boolean sawBotTurn = false;
        // 3000 steps of at least 100 ms each bound the game, and the loop exits early once the
        // engine reports it finished.
        for (int step = 0; step < 3000 && !engine.isGameFinished(); step++) {
            if (engine.getCurrentTurn() == 0) {
                assertEquals("⏱  Your Turn — Roll the dice!", turn.getText().toString());
                roll.performClick();
                // After a roll, this waits up to 3 s in 100 ms steps for the turn to leave seat 0,
                // so the next pass does not click again while the same turn plays out.
                for (int k = 0; k < 30 && engine.getCurrentTurn() == 0 && !engine.isGameFinished(); k++) Play.run(100);
            } else if (engine.getCurrentTurn() == 1 && !sawBotTurn) {
                // On bot turns the label must end in "'s Turn". It is checked until that has been
                // seen once.
                sawBotTurn = turn.getText().toString().endsWith("'s Turn");
            }
            Play.run(100);
        }
        assertTrue(sawBotTurn);
        DataSnapshot node = Play.read(FirebaseHelper.activeGames().child(gameId));
        assertEquals("FINISHED", node.child("status").getValue());
        int winner = ((Long) node.child("winnerIdx").getValue()).intValue();
        // The winner's score is exactly the target 50, and the loser's is below it.
        assertEquals(50L, node.child("players/" + winner + "/score").getValue());
        assertTrue((Long) node.child("players/" + (1 - winner) + "/score").getValue() < 50);

        // 1.5 s lets the end screen open: ResultActivity for a win, some other activity for a
        // loss.
        Play.run(1500);
        Activity end = Play.endScreen(game);
        boolean won = winner == 0;
        assertEquals(won, end instanceof ResultActivity);
        // 100 held, 40 paid; a win adds the prize 80 less 2% (2).
        assertEquals(won ? 138L : 60L, Play.read(FirebaseHelper.currentUser().child("coins")).getValue());
        // Rows are joined in the order the snapshot lists them, one "type amount;" pair each.
        String rows = "";
        for (DataSnapshot t : Play.read(FirebaseHelper.currentUser().child("transactions")).getChildren()) {
            rows += t.child("type").getValue() + " " + t.child("amount").getValue() + ";";
        }
        assertEquals(won ? "ENTRY 40;WIN 78;" : "ENTRY 40;LOSS 40;", rows);
        DataSnapshot history = Play.read(FirebaseHelper.currentUser().child("matches"));
        assertEquals(1, history.getChildrenCount());
        assertEquals(won ? "WIN" : "LOSS", history.getChildren().iterator().next().child("result").getValue());
        // One match was played, so both the history and totalMatches hold one.
        assertEquals(1L, Play.read(FirebaseHelper.currentUser().child("totalMatches")).getValue());
    }

    /**
     * Two humans in a paid 1v1: the other player, on their own device and host of the game, never
     * rolls. Each timeout costs a chance with an auto roll, the third the seat, and the last player
     * left wins and is credited the prize less 2% once.
     */
    @Test
    public void timeoutsCostChancesThenTheSeatAndTheLastPlayerLeftIsPaidOnce() {
        String bela = account("Bela", "bela@example.com");
        // Asha's account is made second. The later reads of the current user are Asha's, and her
        // uid is the expected winner.
        String asha = account("Asha", "asha@example.com");
        MatchingActivity matching = Play.joinContest("1v1", 9);   // 40 coins, prize 80, first to 50
        Play.run(500);
        // Bela's device queues for the same contest; with two in the queue Asha's writes the game.
        MatchFoundActivity found = Play.secondJoins(matching, bela);
        String gameId = found.getIntent().getStringExtra("game_id");
        int[] otherSaw = new int[1];
        // otherSaw is handed to the second device's engine, which updates its one slot. It must
        // still be 0 at the end.
        LiveSyncEngine other = Play.secondDevice(gameId, bela, otherSaw);
        Play.run(4000);
        GameActivity game = next(found, GameActivity.class);
        Play.runGameService();
        Play.run(1000);
        LiveSyncEngine mine = GameForegroundService.getEngine();
        // Asha holds seat 0 and the other device's engine is the host.
        assertEquals(0, mine.getMyPlayerIdx());
        assertTrue(other.isHost());
        assertFalse(mine.isHost());

        View roll = game.findViewById(R.id.btnRollDice);
        int timeouts = 0;
        for (int step = 0; step < 6000 && !mine.isGameFinished(); step++) {
            if (mine.getCurrentTurn() == 0) {
                roll.performClick();
                for (int k = 0; k < 30 && mine.getCurrentTurn() == 0 && !mine.isGameFinished(); k++) Play.run(100);
            }
            // Seat 1 starts with 3 chances, and each fall below 3 − timeouts counts one more
            // timeout. For example, 3→2 makes timeouts 1 and 2→1 makes 2; the third timeout costs
            // the seat.
            if (mine.getChancesLeft(1) < 3 - timeouts) {
                timeouts++;
                if (timeouts < 3) {
                    // For the first two timeouts, seat 1's rolled label must end in "(auto)" a
                    // second later. After the third there is no auto roll to show.
                    Play.run(1000);
                    TextView rolled = game.findViewById(R.id.tvBot1Rolled);
                    assertTrue(rolled.getText().toString(), rolled.getText().toString().endsWith("(auto)"));
                }
            }
            Play.run(100);
        }
        assertEquals(3, timeouts);
        // Asha rolled on every turn, so she lost no chances.
        assertEquals(3, mine.getChancesLeft(0));
        DataSnapshot node = Play.read(FirebaseHelper.activeGames().child(gameId));
        assertEquals("FINISHED", node.child("status").getValue());
        assertEquals(true, node.child("eliminated/1").getValue());
        assertEquals(asha, node.child("winnerUid").getValue());
        // Her score stays under 50 because the win comes from seat 1's elimination, not from
        // reaching the target.
        assertTrue((Long) node.child("players/0/score").getValue() < 50);
        assertEquals(0, otherSaw[0]);

        Play.run(1500);
        assertTrue(Play.endScreen(game) instanceof ResultActivity);
        Play.run(2000);
        // 100 − 40 + 78 = 138, credited once even though two engines saw the game end, as the two
        // rows confirm.
        assertEquals(138L, Play.read(FirebaseHelper.currentUser().child("coins")).getValue());
        String rows = "";
        for (DataSnapshot t : Play.read(FirebaseHelper.currentUser().child("transactions")).getChildren()) {
            rows += t.child("type").getValue() + " " + t.child("amount").getValue() + ";";
        }
        assertEquals("ENTRY 40;WIN 78;", rows);
        assertEquals(1L, Play.read(FirebaseHelper.currentUser().child("matchesWon")).getValue());
        other.stop();
    }
}
