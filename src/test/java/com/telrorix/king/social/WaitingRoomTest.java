/*
 * Drives a two-seat custom contest against the test database, with Asha (the account created last
 * and left signed in) as host and Bala as guest. Asha creates the contest and opens her waiting
 * room; Bala then joins from the lobby by typing the code shown there, and Asha starts it. Each
 * step acts as whoever is signed in at that moment, so the signIn calls must come in this order.
 * The room and matchFound helpers wrap opening a waiting room and reading which screen it moved
 * to. The checks then read back the contest status, the new game and Bala's notification.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;
import com.telrorix.king.utils.social.CustomContestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Join by code from the Watch tab, the host starts at two, both move to the same game. */
public class WaitingRoomTest extends SocialSupport {

    /**
     * Builds the room through its full lifecycle with the contest id and host flag, then settles
     * so the room's database reads land before the caller looks at its views.
     */
    static CustomContestWaitingActivity room(String contestId, boolean host) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomContestWaitingActivity.class)
                .putExtra("contest_id", contestId).putExtra("is_host", host);
        CustomContestWaitingActivity a = Robolectric.buildActivity(CustomContestWaitingActivity.class, i)
                .setup().get();
        settle();
        return a;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call on the same activity
     * would not see this one again.
     */
    static Intent matchFound(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(MatchFoundActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void joinByCodeAndStart() {
        String bala = account("Bala", "bala@example.com");
        String asha = account("Asha", "asha@example.com");
        String[] id = new String[1];
        // A lambda can only write to an effectively final holder, so the callback stores the new
        // contest id in the one-element array; it is read only after settle() has let the callback
        // run.
        CustomContestHelper.createAndInvite("1v1", 2, 0, 0, true, 100, "holdroll",
                Collections.emptyList(), (ok, contestId, msg) -> id[0] = contestId);
        settle();
        CustomContestWaitingActivity hostRoom = room(id[0], true);
        String code = ((TextView) hostRoom.findViewById(R.id.tvWaitCode)).getText().toString();
        assertEquals("1 / 2 joined", ((TextView) hostRoom.findViewById(R.id.tvWaitJoined)).getText().toString());
        // With one of the two seats taken, Start stays disabled.
        assertTrue(!hostRoom.findViewById(R.id.btnWaitStart).isEnabled());

        signIn("bala@example.com");
        MainActivity lobby = lobby().get();
        click(lobby.findViewById(R.id.tabWatch));
        ((EditText) lobby.findViewById(R.id.etWatchCode)).setText(code);
        click(lobby.findViewById(R.id.btnJoinByCode));
        CustomContestWaitingActivity balaRoom = next(lobby, CustomContestWaitingActivity.class);
        // This second settle lets both Bala's room and the host room's listener catch up with the
        // join.
        settle();
        assertEquals("Waiting for Asha to start…",
                ((TextView) balaRoom.findViewById(R.id.tvWaitSubtitle)).getText().toString());
        assertEquals("2 / 2 joined", ((TextView) hostRoom.findViewById(R.id.tvWaitJoined)).getText().toString());

        // Switching back to Asha makes the start that follows act as the host account.
        signIn("asha@example.com");
        assertTrue(hostRoom.findViewById(R.id.btnWaitStart).isEnabled());
        click(hostRoom.findViewById(R.id.btnWaitStart));
        // Start asks for confirmation in a dialog, and only its positive button begins the game.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnChoicePos));
        Intent hostGo = matchFound(hostRoom);
        Intent balaGo = matchFound(balaRoom);
        String gameId = hostGo.getStringExtra("game_id");
        assertEquals(gameId, balaGo.getStringExtra("game_id"));
        assertEquals("holdroll", balaGo.getStringExtra("play_mode"));
        assertTrue(hostRoom.isFinishing() && balaRoom.isFinishing());

        assertEquals("STARTED", read("customContests/" + id[0] + "/status").getValue());
        DataSnapshot game = read("activeGames/" + gameId);
        assertEquals("holdroll", game.child("playMode").getValue());
        assertEquals(-1L, game.child("turnScore/idx").getValue());
        java.util.Set<Object> players = new java.util.HashSet<>();
        for (DataSnapshot p : game.child("players").getChildren()) players.add(p.child("uid").getValue());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(asha, bala)), players);
        // The GAME_STARTED notification carries the game id under contestId, not the contest id.
        assertEquals(gameId, notif(bala, "GAME_STARTED").child("contestId").getValue());
    }
}
