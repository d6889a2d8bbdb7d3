/*
 * Plays one Hold & Roll game against a bot through GameActivity's buttons. It reads each face from
 * the last word of the rolled label and the banked score from the game node. The turn total it
 * keeps must match the chip: a 6 counts 12 and any other non-bust face counts itself. The loop
 * ends once a bank has been checked.
 */
package com.telrorix.king.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.Test;

/**
 * A Hold & Roll game against a bot with the Roll and Bank buttons. The first turn rolls on
 * until a bust (1 or 3); the next banks after its first scoring roll.
 */
public class HoldRollGameTest extends PlayTest {

    @Test
    public void rollsBuildTheTurnTotalABustLosesItAndBankAddsIt() {
        account("Asha", "asha@example.com");
        GameActivity game = Play.intoGame(Play.joinContest("1v1", 2));   // Hold & Roll to 100
        LiveSyncEngine engine = GameForegroundService.getEngine();
        View roll = game.findViewById(R.id.btnRollDice);
        View bank = game.findViewById(R.id.btnBank);
        TextView rolled = game.findViewById(R.id.tvYouRolled);
        TextView chip = game.findViewById(R.id.tvTurnScoreChip);
        boolean busted = false, banked = false;
        for (int step = 0; step < 2000 && !banked && !engine.isGameFinished(); step++) {
            // It rolls only on seat 0's turn and while the Roll button is enabled.
            if (engine.getCurrentTurn() == 0 && roll.isEnabled()) {
                long before = score();
                int total = 0;
                while (true) {
                    roll.performClick();
                    // 1.2 s lets the roll finish and its face reach tvYouRolled.
                    Play.run(1200);
                    String text = rolled.getText().toString();
                    int face = Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1));
                    if (face == 1 || face == 3) {
                        Play.run(1500);
                        assertNotEquals(0, engine.getCurrentTurn());
                        assertEquals(before, score());
                        busted = true;
                        break;
                    }
                    // For example, rolls of 4 then 6 give 4 + 12 = 16, shown as "+16".
                    total += face == 6 ? 12 : face;
                    assertEquals("🎲 Turn: +" + total + "  •  Bank or risk?", chip.getText().toString());
                    assertEquals(View.VISIBLE, bank.getVisibility());
                    // busted becomes true only on a bust, so the first turn keeps rolling and each
                    // later turn banks after one scoring roll.
                    if (busted) {
                        bank.performClick();
                        Play.run(1500);
                        // Banking adds the turn total to the stored score and passes the turn.
                        assertEquals(before + total, score());
                        assertNotEquals(0, engine.getCurrentTurn());
                        banked = true;
                        break;
                    }
                }
            }
            Play.run(100);
        }
        assertTrue(busted && banked);
    }

    private static long score() {
        // Reads seat 0's score in the game the service is running.
        String gameId = GameForegroundService.getActiveGameId();
        return (Long) Play.read(FirebaseHelper.activeGames().child(gameId).child("players/0/score")).getValue();
    }
}
