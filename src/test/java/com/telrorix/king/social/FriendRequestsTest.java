/*
 * Checks the lobby's Requests tab with two incoming friend requests, accepting one and declining
 * the other. It reads the badges, the order of the rows, the toasts and the friend and request
 * nodes on both sides.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.utils.social.SocialHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The Requests tab accepts one request and declines another. */
// The request times follow the test clock, so the two requests never share a millisecond.
@Config(instrumentedPackages = "com.telrorix.king.models")
public class FriendRequestsTest extends SocialSupport {

    @Test
    public void acceptAndDecline() {
        // Each sendFriendRequest runs as the account made just before it, first Bala and then
        // Chitra, and goes to Asha, as the rows below show.
        String asha = account("Asha", "asha@example.com");
        String bala = account("Bala", "bala@example.com");
        SocialHelper.sendFriendRequest(asha, null);
        settle();
        String chitra = account("Chitra", "chitra@example.com");
        SocialHelper.sendFriendRequest(asha, null);
        settle();
        // The lobby is opened as Asha, who received both requests.
        signIn("asha@example.com");

        MainActivity lobby = lobby().get();
        // Both the nav badge and the tab badge count the two pending requests.
        assertEquals("2", ((TextView) lobby.findViewById(R.id.navSocialBadge)).getText().toString());
        assertEquals("2", ((TextView) lobby.findViewById(R.id.badgeRequests)).getText().toString());
        click(lobby.findViewById(R.id.tabRequests));
        RecyclerView rv = lobby.findViewById(R.id.rvFriendRequests);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Newest first.
        assertEquals("Chitra", ((TextView) row(rv, 0).findViewById(R.id.tvReqName)).getText().toString());
        assertEquals("Bala", ((TextView) row(rv, 1).findViewById(R.id.tvReqName)).getText().toString());

        // Accepting the lower row first leaves Chitra at position 0, so the decline below still
        // hits her row.
        click(row(rv, 1).findViewById(R.id.btnAcceptReq));
        assertEquals("Friend added", toast());
        click(row(rv, 0).findViewById(R.id.btnDeclineReq));
        assertEquals("Declined", toast());

        // With both requests handled, the empty view shows and the nav badge is hidden.
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.emptyRequests).getVisibility());
        assertEquals(View.GONE, lobby.findViewById(R.id.navSocialBadge).getVisibility());
        // Accepting writes the friendship on both sides and clears Asha's incoming request and
        // Bala's sent one.
        assertTrue(read("users/" + asha + "/friends/" + bala).exists());
        assertTrue(read("users/" + bala + "/friends/" + asha).exists());
        assertFalse(read("users/" + asha + "/friendRequests").exists());
        assertFalse(read("users/" + bala + "/sentRequests").exists());
        // Declining clears Chitra's sent request without making her a friend.
        assertFalse(read("users/" + chitra + "/sentRequests").exists());
        assertFalse(read("users/" + asha + "/friends/" + chitra).exists());
        assertEquals(asha, notif(bala, "FRIEND_ACCEPTED").child("fromUid").getValue());
    }
}
