/*
 * Checks the lobby's Friends tab for one friend, Bala. It follows Bala's online badge as his
 * presence flag changes, opens contest creation from the invite button with Bala ticked, and then
 * removes him. Removal is checked on both users' friends nodes.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.social.CreateCustomContestActivity;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;

/** The Friends tab lists a friend with online state, invites with preselect_uid, removes. */
public class FriendsTabTest extends SocialSupport {

    @Test
    public void listInviteAndRemove() {
        // Asha stays signed in, and Bala's uid is returned for the reads below.
        String bala = friendsBalaAndAsha(), asha = FirebaseHelper.uid();
        // Bala's own device is in the foreground.
        FirebaseHelper.user(bala).child("presence/online").setValue(true);

        MainActivity lobby = lobby().get();
        RecyclerView rv = lobby.findViewById(R.id.rvFriends);
        assertEquals(1, rv.getAdapter().getItemCount());
        View friend = row(rv, 0);
        assertEquals("Bala", ((TextView) friend.findViewById(R.id.tvFriendName)).getText().toString());
        assertEquals(View.VISIBLE, friend.findViewById(R.id.tvFriendOnlineBadge).getVisibility());
        // The row is fetched again after settle(), since the list redraws once the presence flag
        // turns false.
        FirebaseHelper.user(bala).child("presence/online").setValue(false);
        settle();
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tvFriendOnlineBadge).getVisibility());

        // The invite button opens CreateCustomContestActivity with Bala already ticked, so the
        // hint reads 1 / 1.
        click(row(rv, 0).findViewById(R.id.btnFriendInvite));
        CreateCustomContestActivity create = next(lobby, CreateCustomContestActivity.class);
        settle();
        assertEquals("1 / 1", ((TextView) create.findViewById(R.id.tvSelectedHint)).getText().toString());
        RecyclerView pick = create.findViewById(R.id.rvSelectFriends);
        assertEquals("Bala", ((TextView) row(pick, 0).findViewById(R.id.tvSelName)).getText().toString());
        assertEquals(View.VISIBLE, row(pick, 0).findViewById(R.id.ivCheck).getVisibility());

        // The remove button is back on the lobby's list, which is still alive under the create
        // screen.
        click(row(rv, 0).findViewById(R.id.btnFriendRemove));
        assertEquals("Removed", toast());
        // With the only friend gone, the empty view shows and both sides lose the friendship.
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.emptyFriends).getVisibility());
        assertFalse(read("users/" + asha + "/friends/" + bala).exists());
        assertFalse(read("users/" + bala + "/friends/" + asha).exists());
    }
}
