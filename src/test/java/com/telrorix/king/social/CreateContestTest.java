/*
 * Drives contest creation through the screens, from the lobby's with-friend option to the waiting
 * room, and then checks what reached the database. It picks paid mode, a 25 fee, the 1v2 format,
 * target 50 and Hold & Roll, ticks the first friend, and confirms in a dialog. The reads then
 * cover the contest node, the host's coins and transactions, and the invited friend's game request
 * and notification.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.social.CreateCustomContestActivity;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A paid 1v2 Hold & Roll contest to 50 with a friend invited, then the waiting room. */
public class CreateContestTest extends SocialSupport {

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void paidContestInvitesFriend() {
        // friendsBalaAndAsha hands back Bala's uid while Asha stays signed in, so
        // FirebaseHelper.uid() is the host's uid.
        String bala = friendsBalaAndAsha(), asha = FirebaseHelper.uid();

        MainActivity lobby = lobby().get();
        // The random-live button opens a dialog, and its with-friend card is what leads to
        // CreateCustomContestActivity.
        click(lobby.findViewById(R.id.btnRandomLive));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cardWithFriend));
        CreateCustomContestActivity create = next(lobby, CreateCustomContestActivity.class);
        // Lets the newly opened screen run its pending work before its options and friend list are
        // clicked.
        settle();
        click(create.findViewById(R.id.optModePaid));
        click(create.findViewById(R.id.quick25));
        click(create.findViewById(R.id.optFmt1v2));
        click(create.findViewById(R.id.optTarget50));
        click(create.findViewById(R.id.optModeHoldRollCC));
        // Ticks the first friend. The hint then counts one of the two seats a 1v2 leaves besides
        // the host.
        click(row((RecyclerView) create.findViewById(R.id.rvSelectFriends), 0));
        assertEquals("1 / 2", text(create, R.id.tvSelectedHint));
        // Three seats at 25 make 75 coins paid in, and the screen shows 68 as the prize.
        assertEquals("₹ 68", text(create, R.id.tvPrizeAmount));
        click(create.findViewById(R.id.btnCreateContest));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog sums up the mode and invite count before anything is written, and
        // creation happens only on its confirm button.
        assertEquals("PAID", ((TextView) confirm.findViewById(R.id.tvCreateMode)).getText().toString());
        assertEquals("1 friend(s)", ((TextView) confirm.findViewById(R.id.tvCreateInvites)).getText().toString());
        click(confirm.findViewById(R.id.btnCreateConfirm));

        CustomContestWaitingActivity room = next(create, CustomContestWaitingActivity.class);
        settle();
        // The waiting room's contest_id extra is the key of the contest under customContests.
        String id = room.getIntent().getStringExtra("contest_id");
        DataSnapshot c = read("customContests/" + id);
        assertEquals(text(room, R.id.tvWaitCode), c.child("gameCode").getValue());
        // Only the host has joined so far: one of the three seats a 1v2 holds.
        assertEquals("1 / 3 joined", text(room, R.id.tvWaitJoined));
        assertEquals("25", text(room, R.id.tvWaitEntry));
        assertEquals("68", text(room, R.id.tvWaitPrize));
        // Start stays disabled while the room has only the host in it.
        assertFalse(room.findViewById(R.id.btnWaitStart).isEnabled());
        assertEquals("holdroll", c.child("playMode").getValue());
        assertEquals(50L, c.child("targetScore").getValue());
        assertEquals(true, c.child("invited/" + bala).getValue());
        // The entry fee is taken at creation: 100, the balance a fresh account holds in
        // SocialRulesTest, less 25 leaves 75.
        assertEquals(75L, read("users/" + asha + "/coins").getValue());
        assertEquals("ENTRY", read("users/" + asha + "/transactions").getChildren().iterator().next()
                .child("type").getValue());
        // The invite sits under the friend's gameRequests, keyed by the same contest id, and
        // carries the mode and fee.
        DataSnapshot invite = read("users/" + bala + "/gameRequests/" + id);
        assertEquals("holdroll", invite.child("playMode").getValue());
        assertEquals(25L, invite.child("entryFee").getValue());
        assertEquals(id, notif(bala, "GAME_REQUEST").child("contestId").getValue());
    }
}
