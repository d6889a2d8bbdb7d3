/*
 * Two tests of paid matchmaking started from the contest list. In one the player stays alone in
 * the queue until bots fill the seats and the game opens; in the other the player cancels and the
 * refund is checked. Both start with 100 coins and a 10-coin entry, and read coins, transaction
 * rows, the matchmaking queue and the active game node straight from the database.
 */
package com.telrorix.king.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.activitiys.MatchingActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Joining a paid contest; cancelling matchmaking. */
public class JoinTest extends PlayTest {

    @Test
    public void paidContestTakesFeeQueuesFillsWithBotsAndOpensTheGame() {
        String uid = account("Asha", "asha@example.com");
        MatchingActivity matching = Play.joinContest("1v2", 0);
        idle(500);
        // The fee is taken once, with one ENTRY row, and the player waits in the queue.
        assertEquals(90L, Play.read(FirebaseHelper.currentUser().child("coins")).getValue());
        DataSnapshot rows = Play.read(FirebaseHelper.currentUser().child("transactions"));
        assertEquals(1, rows.getChildrenCount());
        assertEquals("ENTRY", rows.getChildren().iterator().next().child("type").getValue());
        // The 1v2 queue holds only this player, shown as 1 of the 3 seats.
        assertEquals(1, Play.read(FirebaseHelper.matchmaking("1v2")).getChildrenCount());
        assertEquals("Players in queue: 1 / 3",
                ((TextView) matching.findViewById(R.id.queueCounterText)).getText().toString());

        // After 10 s alone the seats fill with bots and the match is found.
        Play.run(10_500);
        MatchFoundActivity found = next(matching, MatchFoundActivity.class);
        assertFalse(Play.read(FirebaseHelper.matchmaking("1v2")).exists());
        idle(500);
        assertEquals("2 / 2", ((TextView) found.findViewById(R.id.tvOppCount)).getText().toString());
        assertEquals("Entry 10 • Prize 30", ((TextView) found.findViewById(R.id.tvEntryFeeText)).getText().toString());
        Play.run(500);
        // Half a second into the match-found screen the countdown shows 3; after 3 s more
        // GameActivity has started.
        assertEquals("3", ((TextView) found.findViewById(R.id.tvCountdown)).getText().toString());
        Play.run(3000);
        GameActivity game = next(found, GameActivity.class);
        Play.runGameService();
        Play.run(1500);

        String gameId = game.getIntent().getStringExtra("game_id");
        DataSnapshot node = Play.read(FirebaseHelper.activeGames().child(gameId));
        // Seat 0 is the user, who is also the host, and seat 1 is a bot. The contest's prize of 30
        // is carried into the game node.
        assertEquals(3, node.child("players").getChildrenCount());
        assertEquals(uid, node.child("players/0/uid").getValue());
        assertEquals(true, node.child("players/1/isBot").getValue());
        assertEquals(30L, node.child("prize").getValue());
        assertEquals(uid, node.child("hostUid").getValue());
        assertNotNull(node.child("currentTurn").getValue());
        assertTrue(GameForegroundService.getEngine().isHost());
        String turn = ((TextView) game.findViewById(R.id.tvYourTurn)).getText().toString();
        // Only "Turn" is checked, since either seat may start.
        assertTrue(turn, turn.contains("Turn"));
    }

    @Test
    public void cancellingMatchmakingLeavesTheQueueAndRefundsTheFeeOnce() {
        account("Asha", "asha@example.com");
        MatchingActivity matching = Play.joinContest("1v1", 0);
        // 2 s is well short of the 10 s bot fill, so the player is still queued with the fee
        // taken: 100 − 10 = 90.
        Play.run(2000);
        assertEquals(1, Play.read(FirebaseHelper.matchmaking("1v1")).getChildrenCount());
        assertEquals(90L, Play.read(FirebaseHelper.currentUser().child("coins")).getValue());

        matching.findViewById(R.id.btnCancel).performClick();
        // 12 s runs past the point where bots would have filled the seats, yet no game node
        // appears.
        Play.run(12_000);
        assertTrue(matching.isFinishing());
        assertFalse(Play.read(FirebaseHelper.matchmaking("1v1")).exists());
        assertFalse(Play.read(FirebaseHelper.activeGames()).exists());
        assertEquals(100L, Play.read(FirebaseHelper.currentUser().child("coins")).getValue());
        List<String> types = new ArrayList<>();
        for (DataSnapshot t : Play.read(FirebaseHelper.currentUser().child("transactions")).getChildren()) {
            types.add(t.child("type").getValue() + " " + t.child("amount").getValue());
        }
        // One ENTRY and exactly one REFUND of the same 10 bring the coins back to 100.
        assertEquals(List.of("ENTRY 10", "REFUND 10"), types);
    }
}
