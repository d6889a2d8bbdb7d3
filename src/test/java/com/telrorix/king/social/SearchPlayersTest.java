/*
 * Checks the two ways to find a player. A referral-code search opens a profile dialog that sends a
 * request. The Discover screen searches by name, and a search still finds an older account after
 * 200 newer user records are added. Each request is checked in the receiver's friendRequests, and
 * the second one also in a notification.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.social.DiscoverUsersActivity;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Search players by code (profile dialog) and by name (discover), sending requests. */
public class SearchPlayersTest extends SocialSupport {

    @Test
    public void byCodeAndByNameSendsFriendRequests() {
        String bala = account("Bala", "bala@example.com");
        String chitra = account("Chitra", "chitra@example.com");
        String asha = account("Asha", "asha@example.com");
        // Asha, made last, is the searcher. Bala's stored referral code is what she types.
        String code = read("users/" + bala + "/referralCode").getValue(String.class);

        MainActivity lobby = lobby().get();
        ((EditText) lobby.findViewById(R.id.etSearchRefer)).setText(code.toLowerCase());
        click(lobby.findViewById(R.id.btnSearchGo));
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("Bala", ((TextView) profile.findViewById(R.id.tvProfName)).getText().toString());
        assertEquals(code, ((TextView) profile.findViewById(R.id.tvProfCode)).getText().toString());
        click(profile.findViewById(R.id.btnProfAdd));
        assertEquals("Request sent", toast());
        // The request is stored under Bala, keyed by Asha's uid, with her name copied in.
        assertEquals("Asha", read("users/" + bala + "/friendRequests/" + asha + "/fromName").getValue());
        assertTrue(read("users/" + asha + "/sentRequests/" + bala).exists());

        click(lobby.findViewById(R.id.btnDiscoverPlayers));
        DiscoverUsersActivity discover = next(lobby, DiscoverUsersActivity.class);
        settle();
        // Discover lists two players before any search.
        assertEquals("2 players", ((TextView) discover.findViewById(R.id.tvDiscoverCount)).getText().toString());
        // Two hundred newer records come after Chitra's; a search still finds her.
        java.util.Map<String, Object> crowd = new java.util.HashMap<>();
        // The keys run from zzz1000 to zzz1199, and updateChildren writes all 200 name fields in
        // one call.
        for (int i = 0; i < 200; i++) crowd.put("zzz" + (1000 + i) + "/name", "Guest");
        FirebaseHelper.users().updateChildren(crowd);
        settle();
        ((EditText) discover.findViewById(R.id.etDiscoverSearch)).setText("chit");
        settle();
        assertEquals("1 player", ((TextView) discover.findViewById(R.id.tvDiscoverCount)).getText().toString());
        RecyclerView rv = discover.findViewById(R.id.rvDiscover);
        assertEquals("Chitra", ((TextView) row(rv, 0).findViewById(R.id.tvHitName)).getText().toString());
        click(row(rv, 0).findViewById(R.id.btnHitAdd));
        assertEquals("Request sent", toast());
        assertTrue(read("users/" + chitra + "/friendRequests/" + asha).exists());
        // The request also leaves a FRIEND_REQUEST notification for Chitra from Asha.
        assertEquals(asha, notif(chitra, "FRIEND_REQUEST").child("fromUid").getValue());
    }
}
