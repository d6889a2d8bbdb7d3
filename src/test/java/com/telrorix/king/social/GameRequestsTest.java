/*
 * Checks the Game Requests tab for a free 1v2 contest that Asha creates for Bala and Chitra. Each
 * account is signed in and opens a fresh lobby in turn. Bala joins and gets the waiting room as a
 * guest, and Chitra declines. Asha, as host, sees a Start Match row that opens the room as host,
 * and her decline button cancels the contest.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;
import com.telrorix.king.utils.social.CustomContestHelper;

import org.junit.Test;

import java.util.Arrays;

/** Invitees join or decline from the Game Requests tab; the host's row starts or cancels. */
public class GameRequestsTest extends SocialSupport {

    /**
     * Reads a TextView inside a list row as a String.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The lobby of the signed-in account on its Game Requests tab. */
    static RecyclerView gameTab(MainActivity lobby) {
        // Switches the lobby to the Game Requests tab and returns that tab's list, which
        // SocialRulesTest also uses.
        click(lobby.findViewById(R.id.tabGameReq));
        return lobby.findViewById(R.id.rvGameRequests);
    }

    @Test
    public void joinDeclineStartAndCancel() {
        String bala = account("Bala", "bala@example.com");
        String chitra = account("Chitra", "chitra@example.com");
        account("Asha", "asha@example.com");
        String[] id = new String[1];
        // Runs as Asha, the account made last, with fee 0, hence the Join Free label. The callback
        // stores the new contest id for the checks below.
        CustomContestHelper.createAndInvite("1v2", 3, 0, 0, true, Arrays.asList(bala, chitra),
                (ok, contestId, msg) -> id[0] = contestId);
        settle();

        signIn("bala@example.com");
        MainActivity lobby = lobby().get();
        RecyclerView rv = gameTab(lobby);
        assertEquals("Asha invited you", text(row(rv, 0), R.id.tvGrHostName));
        assertEquals("Join Free", text(row(rv, 0), R.id.tvGrJoinLabel));
        // Only the host counts as joined so far: 1 of 3.
        assertEquals("1/3", text(row(rv, 0), R.id.tvGrJoined));
        click(row(rv, 0).findViewById(R.id.btnGrJoin));
        // getNextStartedActivity removes the intent it returns, so the host's click below reads a
        // new one.
        Intent room = shadowOf(lobby).getNextStartedActivity();
        assertEquals(CustomContestWaitingActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(id[0], room.getStringExtra("contest_id"));
        // The default of true makes this check pass only if is_host is present and false.
        assertFalse(room.getBooleanExtra("is_host", true));
        assertTrue(read("customContests/" + id[0] + "/joined/" + bala).exists());
        // Joining removes Bala's invite.
        assertFalse(read("users/" + bala + "/gameRequests").exists());

        signIn("chitra@example.com");
        lobby = lobby().get();
        rv = gameTab(lobby);
        click(row(rv, 0).findViewById(R.id.btnGrDecline));
        assertEquals("Declined", toast());
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.emptyGameReq).getVisibility());
        assertFalse(read("users/" + chitra + "/gameRequests").exists());
        // Declining removes the invite and does not add Chitra to the contest.
        assertFalse(read("customContests/" + id[0] + "/joined/" + chitra).exists());

        signIn("asha@example.com");
        lobby = lobby().get();
        rv = gameTab(lobby);
        assertEquals("Your custom contest", text(row(rv, 0), R.id.tvGrHostName));
        assertEquals("Start Match", text(row(rv, 0), R.id.tvGrJoinLabel));
        // Asha plus Bala make 2 of 3, since Chitra declined.
        assertEquals("2/3", text(row(rv, 0), R.id.tvGrJoined));
        click(row(rv, 0).findViewById(R.id.btnGrJoin));
        room = shadowOf(lobby).getNextStartedActivity();
        assertEquals(id[0], room.getStringExtra("contest_id"));
        assertTrue(room.getBooleanExtra("is_host", false));
        // On the host's own row, the decline button cancels the whole contest and refunds the
        // entries.
        click(row(rv, 0).findViewById(R.id.btnGrDecline));
        assertEquals("Contest cancelled — entries refunded", toast());
        assertEquals("CANCELLED", read("customContests/" + id[0] + "/status").getValue());
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.emptyGameReq).getVisibility());
    }
}
