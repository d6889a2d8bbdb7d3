/*
 * Checks presence and in-app banners as accounts sign in and out on one lobby opened as Bala. A
 * friend request, a game invite and a match start, each sent by Asha, show up as banners once Bala
 * signs back in. The nav badge goes up and down with them, and the match-start banner opens
 * MatchFoundActivity for the game written on the contest.
 */
package com.telrorix.king.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.utils.social.CustomContestHelper;
import com.telrorix.king.utils.social.SocialHelper;

import org.junit.Test;

import java.util.Collections;

/** Presence follows the signed-in account; requests and game starts reach the other's banner. */
public class PresenceBannersTest extends SocialSupport {

    /** The in-app banner showing the given title on the Activity, or null. */
    static View banner(Activity a, String title) {
        // Looks only at the direct children of the content frame. findViewById on each child also
        // searches that child's subtree for the title view.
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView t = content.getChildAt(i).findViewById(R.id.tvNotifTitle);
            if (t != null && title.equals(t.getText().toString())) return content.getChildAt(i);
        }
        // Null when no child shows a banner with exactly this title.
        return null;
    }

    static String badge(MainActivity lobby) {
        TextView b = lobby.findViewById(R.id.navSocialBadge);
        // A hidden badge counts as "", so a check for "" means no badge is shown.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    @Test
    public void presenceAndBanners() {
        String asha = account("Asha", "asha@example.com");
        String bala = account("Bala", "bala@example.com");
        // The lobby is built while Bala, the last account made, is signed in.
        MainActivity lobby = lobby().get();
        assertEquals(true, read("users/" + bala + "/presence/online").getValue());

        signIn("asha@example.com");
        // Signing Asha in turns Bala's presence flag off.
        assertEquals(false, read("users/" + bala + "/presence/online").getValue());
        SocialHelper.sendFriendRequest(bala, null);
        settle();
        // The badge on this lobby reads 1 after Asha's request to Bala.
        assertEquals("1", badge(lobby));
        signIn("bala@example.com");
        settle();
        assertEquals(true, read("users/" + bala + "/presence/online").getValue());
        assertTrue(banner(lobby, "New friend request") != null);

        signIn("asha@example.com");
        String[] id = new String[1];
        // A free 1v1 for two players, with only Bala invited. The callback keeps the contest id.
        CustomContestHelper.createAndInvite("1v1", 2, 0, 0, true, Collections.singletonList(bala),
                (ok, contestId, msg) -> id[0] = contestId);
        settle();
        assertEquals("2", badge(lobby));
        signIn("bala@example.com");
        settle();
        assertTrue(banner(lobby, "Game invite from Asha") != null);
        // Bala joins, and the badge drops back to 1.
        CustomContestHelper.joinContest(id[0], null);
        settle();
        assertEquals("1", badge(lobby));

        signIn("asha@example.com");
        CustomContestHelper.startContest(id[0], null);
        settle();
        signIn("bala@example.com");
        settle();
        View started = banner(lobby, "Match starting!");
        // The match-start banner reaches Bala after Asha starts the contest, and clicking it opens
        // MatchFoundActivity.
        click(started);
        Intent go = shadowOf(lobby).getNextStartedActivity();
        assertEquals(MatchFoundActivity.class.getName(), go.getComponent().getClassName());
        // The game_id extra must match the gameId that starting wrote on the contest.
        assertEquals(read("customContests/" + id[0] + "/gameId").getValue(), go.getStringExtra("game_id"));
        assertEquals(asha, notif(bala, "GAME_STARTED").child("fromUid").getValue());
    }
}
