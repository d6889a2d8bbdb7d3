/*
 * Checks the limits around friend requests and custom contests: requests to oneself, repeats,
 * requests back and requests to a friend. It also checks that a self-excluded player is refused
 * paid entries, that full, unknown and closed contests refuse joins, and that leaving or
 * cancelling refunds each player exactly once. Small helpers capture callback messages and count
 * coins and transactions.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.social.CreateCustomContestActivity;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.social.CustomContestHelper;
import com.telrorix.king.utils.social.SocialHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The social rules: who may be asked, who may join, and refunds written once. */
public class SocialRulesTest extends SocialSupport {

    /**
     * Must match the refusal toast word for word, since the checks compare whole strings.
     */
    static final String PAUSED = "Real-money play is paused while you are self-excluded";

    /** What the callback of a helper said. */
    static String said(java.util.function.Consumer<SocialHelper.SimpleCallback> call) {
        // Runs the call with a callback that stores the message, then settles. The result is null
        // if the callback never fired.
        String[] msg = new String[1];
        call.accept((ok, m) -> msg[0] = m);
        settle();
        return msg[0];
    }

    static int count(String uid, String type) {
        int n = 0;
        // Counts the transactions of one type, such as ENTRY or REFUND, under the user.
        for (DataSnapshot t : read("users/" + uid + "/transactions").getChildren()) {
            if (type.equals(t.child("type").getValue())) n++;
        }
        return n;
    }

    static long coins(String uid) {
        // Throws NullPointerException if the user has no coins node.
        return (Long) read("users/" + uid + "/coins").getValue();
    }

    static String contest(int fee, int players) {
        String[] id = new String[1];
        // Creates the contest as whoever is signed in, with no invites. The format is derived from
        // the seat count: 4 seats give "1v3", 2 give "1v1".
        CustomContestHelper.createAndInvite("1v" + (players - 1), players, fee, 0, false,
                Collections.emptyList(), (ok, contestId, msg) -> id[0] = contestId);
        settle();
        return id[0];
    }

    static void joinByCode(MainActivity lobby, String code) {
        ((EditText) lobby.findViewById(R.id.etWatchCode)).setText(code);
        click(lobby.findViewById(R.id.btnJoinByCode));
    }

    @Test
    public void friendRequestToSelfTwiceOrToAFriend() {
        String asha = account("Asha", "asha@example.com");
        String bala = account("Bala", "bala@example.com");
        // Bala, signed in last, asks himself and is refused.
        assertEquals("You can't send request to yourself", said(cb -> SocialHelper.sendFriendRequest(bala, cb)));
        MainActivity lobby = lobby().get();
        ((EditText) lobby.findViewById(R.id.etSearchRefer))
                .setText(read("users/" + bala + "/referralCode").getValue(String.class));
        click(lobby.findViewById(R.id.btnSearchGo));
        assertEquals("No player found", toast());
        assertEquals("Request sent", said(cb -> SocialHelper.sendFriendRequest(asha, cb)));
        // A second request to the same player is refused.
        assertEquals("Request already sent", said(cb -> SocialHelper.sendFriendRequest(asha, cb)));

        signIn("asha@example.com");
        // Asking back someone who already asked accepts them.
        assertEquals("Friend added", said(cb -> SocialHelper.sendFriendRequest(bala, cb)));
        assertTrue(read("users/" + bala + "/friends/" + asha).exists());
        // Asha asking back clears both Bala's sent request and her own incoming one.
        assertFalse(read("users/" + asha + "/friendRequests").exists());
        assertFalse(read("users/" + bala + "/sentRequests").exists());
        // A request to a friend is refused and writes nothing under the friend.
        assertEquals("Already friends", said(cb -> SocialHelper.sendFriendRequest(bala, cb)));
        assertFalse(read("users/" + bala + "/friendRequests").exists());

        lobby = lobby().get();
        // The friend's row opens the profile dialog with the add button disabled.
        click(row((RecyclerView) lobby.findViewById(R.id.rvFriends), 0));
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("Already friend", ((TextView) profile.findViewById(R.id.tvProfAddLabel)).getText().toString());
        assertFalse(profile.findViewById(R.id.btnProfAdd).isEnabled());
    }

    @Test
    public void selfExcludedPlayerIsRefusedPaidEntries() {
        String bala = account("Bala", "bala@example.com");
        account("Asha", "asha@example.com");
        String[] id = new String[1];
        // Asha, signed in last, creates a 20-coin 1v1 and invites Bala.
        CustomContestHelper.createAndInvite("1v1", 2, 20, 0, false, Collections.singletonList(bala),
                (ok, contestId, msg) -> id[0] = contestId);
        settle();
        String code = read("customContests/" + id[0] + "/gameCode").getValue(String.class);

        signIn("bala@example.com");
        // Self-excludes Bala for 24 hours before his lobby opens.
        SkillGameConfig.selfExcludeHours(RuntimeEnvironment.getApplication(), 24);
        MainActivity lobby = lobby().get();
        click(row(GameRequestsTest.gameTab(lobby), 0).findViewById(R.id.btnGrJoin));
        assertEquals(PAUSED, toast());
        // Clears the toasts shown so far, so the next check cannot pass on the earlier one.
        ShadowToast.reset();
        click(lobby.findViewById(R.id.tabWatch));
        joinByCode(lobby, code);
        assertEquals(PAUSED, toast());
        assertFalse(read("customContests/" + id[0] + "/joined/" + bala).exists());
        // Neither attempt joined Bala or took coins.
        assertEquals(100L, coins(bala));

        ShadowToast.reset();
        // Built directly, so paid creation is refused at the create button.
        CreateCustomContestActivity create = Robolectric.buildActivity(CreateCustomContestActivity.class).setup().get();
        settle();
        click(create.findViewById(R.id.optModePaid));
        click(create.findViewById(R.id.quick25));
        click(create.findViewById(R.id.btnCreateContest));
        assertEquals(PAUSED, toast());
        // Only Asha's contest exists, so Bala's paid creation wrote nothing.
        assertEquals(1, read("customContests").getChildrenCount());
    }

    @Test
    public void fullContestWrongCodeAndClosedContest() {
        account("Bala", "bala@example.com");
        String chitra = account("Chitra", "chitra@example.com");
        account("Asha", "asha@example.com");
        // A 20-coin contest with two seats, made by Asha, who takes the first seat.
        String id = contest(20, 2);
        String code = read("customContests/" + id + "/gameCode").getValue(String.class);

        signIn("bala@example.com");
        MainActivity lobby = lobby().get();
        click(lobby.findViewById(R.id.tabWatch));
        joinByCode(lobby, code);
        // Bala's join fills both seats.
        assertEquals(2, read("customContests/" + id + "/joined").getChildrenCount());

        signIn("chitra@example.com");
        lobby = lobby().get();
        click(lobby.findViewById(R.id.tabWatch));
        joinByCode(lobby, code);
        assertEquals("Contest is full", toast());
        assertEquals(100L, coins(chitra));
        // Chitra is charged and then refunded: one ENTRY and one REFUND, and her balance is back
        // at 100.
        assertEquals(1, count(chitra, "ENTRY"));
        assertEquals(1, count(chitra, "REFUND"));
        assertFalse(read("customContests/" + id + "/joined/" + chitra).exists());

        // An unknown code gets its own toast.
        joinByCode(lobby, "000000");
        assertEquals("Is code ka open contest nahi mila", toast());

        signIn("asha@example.com");
        CustomContestHelper.cancelContest(id, null);
        settle();
        signIn("chitra@example.com");
        // Chitra uses the lobby kept from before. The contest is now cancelled, so the code
        // reaches a closed contest.
        joinByCode(lobby, code);
        assertEquals("Contest closed hai", toast());
        // cb::onDone adapts the SimpleCallback to joinContest's callback type.
        assertEquals("Contest closed", said(cb -> CustomContestHelper.joinContest(id, cb::onDone)));
        assertEquals(100L, coins(chitra));
        // No new ENTRY was written for the refused joins.
        assertEquals(1, count(chitra, "ENTRY"));
    }

    @Test
    public void leaveAndCancelRefundOnce() {
        String bala = account("Bala", "bala@example.com");
        String chitra = account("Chitra", "chitra@example.com");
        String asha = account("Asha", "asha@example.com");
        // A 30-coin 1v3 made by Asha. Her waiting room opens as host before the others join.
        String id = contest(30, 4);
        CustomContestWaitingActivity hostRoom = WaitingRoomTest.room(id, true);
        signIn("bala@example.com");
        CustomContestHelper.joinContest(id, null);
        settle();
        CustomContestWaitingActivity balaRoom = WaitingRoomTest.room(id, false);
        signIn("chitra@example.com");
        CustomContestHelper.joinContest(id, null);
        settle();
        // 100 less the 30 fee leaves 70.
        assertEquals(70L, coins(chitra));

        CustomContestWaitingActivity chitraRoom = WaitingRoomTest.room(id, false);
        click(chitraRoom.findViewById(R.id.btnWaitCancel));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnChoicePos));
        assertEquals("You left the contest", toast());
        assertTrue(chitraRoom.isFinishing());
        // After Chitra leaves, Asha and Bala hold 2 of the 4 seats.
        assertEquals("2 / 4 joined", ((TextView) hostRoom.findViewById(R.id.tvWaitJoined)).getText().toString());
        // A second leave from Chitra is refused.
        assertEquals("You haven't joined", said(cb -> CustomContestHelper.leaveContest(id, cb::onDone)));
        // Bala taps leave twice before the first answer: one leave, one refund.
        signIn("bala@example.com");
        CustomContestHelper.leaveContest(id, null);
        CustomContestHelper.leaveContest(id, null);
        settle();
        // The two quick leaves count as one, so only Asha remains.
        assertEquals("1 / 4 joined", ((TextView) hostRoom.findViewById(R.id.tvWaitJoined)).getText().toString());

        signIn("asha@example.com");
        click(hostRoom.findViewById(R.id.btnWaitCancel));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnChoicePos));
        // The host's cancel closes both open rooms.
        assertTrue(hostRoom.isFinishing() && balaRoom.isFinishing());
        // A second cancel is refused.
        assertEquals("Already started", said(cb -> CustomContestHelper.cancelContest(id, cb::onDone)));
        // Each of the three ends at 100 with exactly one REFUND: Chitra's and Bala's from leaving,
        // and Asha's from the cancel, which paid nothing again to those who had left.
        for (String uid : new String[]{asha, bala, chitra}) {
            assertEquals(100L, coins(uid));
            assertEquals(1, count(uid, "REFUND"));
        }
        assertEquals("CANCELLED", read("customContests/" + id + "/status").getValue());
    }
}
