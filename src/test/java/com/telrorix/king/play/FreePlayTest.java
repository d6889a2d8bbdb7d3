/*
 * Starts a free 1v3 classic game from the lobby's dialogs. It checks that the game node is set up
 * as free play with three bots and no matchmaking queue. It then plays to the end by calling
 * requestUserRoll with a random face on each of the human's turns. The dice are unseeded, so the
 * winner varies and the checks hold for any winner: the winner reaches exactly 100, everyone else
 * stays below, and the user's 100 coins neither drop nor grow.
 */
package com.telrorix.king.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.activitiys.MatchingActivity;
import com.telrorix.king.activitiys.ResultActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

/**
 * Free play from the lobby's centre button: an all-bot game that the engine plays to its end,
 * the human rolling through the engine's own requestUserRoll.
 */
public class FreePlayTest extends PlayTest {

    @Test
    public void freePlayAgainstBotsRunsToAWinnerAndPaysNothing() {
        String uid = account("Asha", "asha@example.com");
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        Play.run(500);
        // Three dialog taps, in order: play with random players, the free 1v3 option, then the
        // classic mode tile.
        lobby.findViewById(R.id.btnRandomLive).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cardWithRandom).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.optionFree1v3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.optModeClassicTile).performClick();
        MatchingActivity matching = next(lobby, MatchingActivity.class);
        assertEquals("Setting up free play", ((TextView) matching.findViewById(R.id.findingText)).getText().toString());
        Play.run(2000);
        MatchFoundActivity found = next(matching, MatchFoundActivity.class);
        assertEquals("FREE PLAY", ((TextView) found.findViewById(R.id.tvEntryFeeText)).getText().toString());
        // 4 s covers the match-found countdown before GameActivity starts. runGameService then
        // starts the service that holds the engine.
        Play.run(4000);
        GameActivity game = next(found, GameActivity.class);
        Play.runGameService();
        Play.run(1000);

        String gameId = game.getIntent().getStringExtra("game_id");
        DataSnapshot node = Play.read(FirebaseHelper.activeGames().child(gameId));
        assertEquals(true, node.child("freePlay").getValue());
        assertEquals(0L, node.child("prize").getValue());
        assertEquals("classic", node.child("playMode").getValue());
        assertEquals(4, node.child("players").getChildrenCount());
        assertEquals(uid, node.child("players/0/uid").getValue());
        for (int i = 1; i < 4; i++) assertEquals(true, node.child("players/" + i + "/isBot").getValue());
        // Free play does not queue, so the 1v3 matchmaking node stays absent.
        assertFalse(Play.read(FirebaseHelper.matchmaking("1v3")).exists());

        // The human rolls once on each of their turns; the host's engine rolls for the bots.
        LiveSyncEngine engine = GameForegroundService.getEngine();
        assertTrue(engine.isHost());
        // The dice are unseeded, so each run plays a different game and no assertion below depends
        // on who wins.
        Random dice = new Random();
        for (int step = 0; step < 3000 && !engine.isGameFinished(); step++) {
            if (engine.getCurrentTurn() == engine.getMyPlayerIdx()) {
                engine.requestUserRoll(1 + dice.nextInt(6));
                // This waits up to 2 s for the turn to leave the human's seat, so each of their
                // turns gets one roll.
                for (int k = 0; k < 20 && engine.getCurrentTurn() == engine.getMyPlayerIdx() && !engine.isGameFinished(); k++) Play.run(100);
            }
            Play.run(100);
        }
        node = Play.read(FirebaseHelper.activeGames().child(gameId));
        assertEquals("FINISHED", node.child("status").getValue());
        int winner = ((Long) node.child("winnerIdx").getValue()).intValue();
        assertEquals(node.child("players/" + winner + "/uid").getValue(), node.child("winnerUid").getValue());
        // First to the target wins, the score capped at it.
        for (int i = 0; i < 4; i++) {
            long score = (Long) node.child("players/" + i + "/score").getValue();
            // The target here is 100, and the winner's score equals it exactly.
            if (i == winner) assertEquals(100L, score);
            else assertTrue(score < 100);
        }

        Play.run(1500);
        Activity end = Play.endScreen(game);
        assertEquals(winner == 0, end instanceof ResultActivity);
        // Coins stay at 100, and the first transaction row records WIN or LOSS with amount 0.
        assertEquals(100L, Play.read(FirebaseHelper.currentUser().child("coins")).getValue());
        DataSnapshot row = Play.read(FirebaseHelper.currentUser().child("transactions")).getChildren().iterator().next();
        assertEquals(winner == 0 ? "WIN" : "LOSS", row.child("type").getValue());
        assertEquals(0L, row.child("amount").getValue());
    }
}
