/*
 * Builds a match history of one win and one quit for the same player, then opens My Matches from
 * the lobby's profile tab and checks its counters and rows. The win comes from a two-human game
 * that the other player's engine quits. The quit comes from a game against a bot, left through the
 * back dialog. The first game's screen and engines are torn down before the second game opens.
 * Rows are read by position, so the list must put the later quit first.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.MyMatchesActivity;
import com.telrorix.king.activitiys.ResultActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The matches a player finished show in My Matches, newest first, with totals and win rate. */
public class MyMatchesTest extends GameCase {

    /**
     * Reads a TextView's text inside one list row; a wrong id fails with a null or cast error.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void finishedMatchesShowWithTotalsAndWinRate() {
        String ravi = account("Ravi", "ravi@example.com");
        String asha = account("Asha", "asha@example.com");

        // A 1 VS 1 Asha wins when Ravi leaves it.
        String won = newGame("classic", "777777", seat(asha, "Asha"), seat(ravi, "Ravi"));
        LiveSyncEngine raviPhone = new LiveSyncEngine(won, ravi, null);
        raviPhone.start();
        ActivityController<GameActivity> first = openGame(won);
        // The other human quits a two-seat game, which leaves the local player as the winner, and
        // the game screen moves on to the Result screen.
        raviPhone.quitGame();
        pass(2000);
        next(first.get(), ResultActivity.class);
        raviPhone.stop();
        // The first game's screen and engine are shut down so only the second game is live when it
        // opens.
        first.pause().stop().destroy();
        stopEngine();
        assertEquals(118, coins(asha));  // prize 18 less 2 % GST, rounded to 0

        // A 1 VS 1 against a bot Asha quits.
        String quit = newGame("classic", "888888", seat(asha, "Asha"), seat("BOT_r1", "Rohan"));
        GameActivity second = openGame(quit).get();
        second.findViewById(R.id.btnBack).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnQuitConfirm).performClick();
        pass(1000);
        // One win in two finished matches gives 1 / 2 × 100 = 50.0, stored as a double on the user
        // node.
        assertEquals(50.0, read(FirebaseHelper.user(asha).child("winRate")).getValue(Double.class), 0.0);

        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        lobby.findViewById(R.id.navProfile).performClick();
        pass(500);
        lobby.findViewById(R.id.menuMyMatches).performClick();
        pass(200);
        MyMatchesActivity matches = next(lobby, MyMatchesActivity.class);
        pass(500);
        // The counters match the stored results: two matches, one won, and the rate of 50.0 shown
        // with one decimal and a percent sign.
        assertEquals("2", ((TextView) matches.findViewById(R.id.tvTotalCount)).getText().toString());
        assertEquals("1", ((TextView) matches.findViewById(R.id.tvWonCount)).getText().toString());
        assertEquals("50.0%", ((TextView) matches.findViewById(R.id.tvWinRate)).getText().toString());
        RecyclerView rv = matches.findViewById(R.id.rvMatches);
        View newest = rv.getChildAt(0), older = rv.getChildAt(1);
        assertEquals("QUIT", text(newest, R.id.tvResult));
        // The quit row shows the lost entry as "- 10" and only the bot as opponent.
        assertEquals("- 10", text(newest, R.id.tvAmount));
        assertEquals("vs Rohan", text(newest, R.id.tvOpponents));
        assertEquals("WIN", text(older, R.id.tvResult));
        // The win row shows the prize of 18 as "+ 18".
        assertEquals("+ 18", text(older, R.id.tvAmount));
        // The win row's type gives the format and the finishing place, first of two players.
        assertEquals("1 VS 1  ·  #1 of 2", text(older, R.id.tvType));
    }
}
