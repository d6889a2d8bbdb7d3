package com.telrorix.king.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.activitiys.MatchingActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the games rest on, with two humans in a 1v1 that MatchingActivity wrote, each moving
 * through their own engine with chosen dice.
 */
public class RulesTest extends PlayTest {
    private final LiveSyncEngine[] seat = new LiveSyncEngine[2];
    private final int[][] told = new int[2][1];
    private String gameId, asha;

    /** Asha (seat 0, host) and Bela (seat 1) in the 1v1 contest at the given list position. */
    private void twoPlayers(int position) {
        String bela = account("Bela", "bela@example.com");
        asha = account("Asha", "asha@example.com");
        MatchingActivity matching = Play.joinContest("1v1", position);
        Play.run(500);
        gameId = Play.secondJoins(matching, bela).getIntent().getStringExtra("game_id");
        seat[0] = Play.secondDevice(gameId, asha, told[0]);
        Play.run(200);
        seat[1] = Play.secondDevice(gameId, bela, told[1]);
        Play.run(1500);
        assertTrue(seat[0].isHost());
    }

    @After
    public void stopEngines() {
        for (LiveSyncEngine e : seat) if (e != null) e.stop();
    }

    private DataSnapshot node() {
        return Play.read(FirebaseHelper.activeGames().child(gameId));
    }

    private long score(int i) {
        return (Long) node().child("players/" + i + "/score").getValue();
    }

    private int turn() {
        return seat[0].getCurrentTurn();
    }

    @Test
    public void classicScoreIsCappedAtTheTargetAndTheFirstThereWins() {
        twoPlayers(9);   // Classic, first to 50
        for (int step = 0; step < 60 && !seat[0].isGameFinished(); step++) {
            if (turn() == 0) seat[0].requestUserRoll(6);
            else seat[1].requestUserRoll(1);
            Play.run(1000);
        }
        DataSnapshot node = node();
        assertEquals("FINISHED", node.child("status").getValue());
        assertEquals(asha, node.child("winnerUid").getValue());
        assertEquals(50L, node.child("players/0/score").getValue());   // nine sixes: 54, capped
        assertTrue((Long) node.child("players/1/score").getValue() < 10);
        assertEquals(0, told[0][0]);
        assertEquals(0, told[1][0]);
    }

    /** Rolls the given faces for the player whose turn it is, as their device would. */
    private void roll(int... faces) {
        LiveSyncEngine e = seat[turn()];
        for (int f : faces) {
            if (f == 1 || f == 3) e.requestHoldRollBust(f);
            else e.requestHoldRollIntermediate(f);
            Play.run(300);
        }
    }

    private void bank() {
        seat[turn()].requestHoldRollBank();
        Play.run(1500);
    }

    private long turnScore() {
        return (Long) node().child("turnScore/score").getValue();
    }

    @Test
    public void holdAndRollAddsFacesDoublesSixBustsOnOneAndThreeAndBanksTheTurnTotal() {
        twoPlayers(11);   // Hold & Roll, first to 50
        if (turn() == 1) bank();   // Bela banks before rolling: nothing owned, a bust
        assertEquals(0, turn());

        // 2, 4 and 5 add their faces, a 6 adds 12; a 3 busts and loses the lot.
        roll(2);
        assertEquals(2L, turnScore());
        roll(4, 5);
        assertEquals(11L, turnScore());
        roll(6);
        assertEquals(23L, turnScore());
        roll(3);
        assertEquals(0L, turnScore());
        Play.run(1500);
        assertEquals(0L, score(0));
        assertEquals(1, turn());

        // Banking with nothing rolled counts as a bust and shows a 1.
        bank();
        assertEquals(1L, node().child("lastRoll/value").getValue());
        assertEquals(0L, score(1));
        assertEquals(0, turn());

        // Bank adds the turn total and ends the turn.
        roll(6);
        bank();
        assertEquals(12L, score(0));
        assertEquals(0L, turnScore());
        assertEquals(1, turn());

        roll(5, 1);   // a 1 busts too
        Play.run(1500);
        assertEquals(0L, score(1));
        assertEquals(0, turn());

        roll(6, 6, 6);
        bank();
        assertEquals(48L, score(0));
        roll(4);
        bank();
        assertEquals(4L, score(1));

        // The bank that crosses the target is capped at it and wins.
        roll(6);
        bank();
        Play.run(1500);
        DataSnapshot node = node();
        assertEquals(50L, node.child("players/0/score").getValue());
        assertEquals("FINISHED", node.child("status").getValue());
        assertEquals(asha, node.child("winnerUid").getValue());
        assertEquals(0, told[0][0]);
        assertEquals(0, told[1][0]);
    }
}
