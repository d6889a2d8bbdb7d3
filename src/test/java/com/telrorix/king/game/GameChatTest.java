/*
 * Drives the in-game chat from Asha's screen. A typed message and a quick reply are stored under
 * the game's chat node in send order and listed on her screen. Ravi's screen, opened afterwards
 * for the same game, lists them too.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Typed text and a quick reply go to activeGames/{id}/chat and show on every player's screen. */
public class GameChatTest extends GameCase {

    @Test
    public void typedTextAndQuickReplyReachEveryPlayer() {
        String ravi = account("Ravi", "ravi@example.com");
        String asha = account("Asha", "asha@example.com");
        // Asha is made last, so she stays signed in and this screen is hers; she sits in the first
        // seat.
        String game = newGame("classic", "111111",
                seat(asha, "Asha"), seat(ravi, "Ravi"), seat("BOT_r1", "Rohan"));
        ActivityController<GameActivity> screen = openGame(game);
        GameActivity a = screen.get();

        a.findViewById(R.id.btnQuickGift).performClick();  // the Chat button
        pass(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardChatSheet).getVisibility());
        View send = a.findViewById(R.id.btnSendChat);
        ((EditText) a.findViewById(R.id.etChatMessage)).setText("   ");
        // Whitespace-only text leaves Send disabled.
        assertTrue(!send.isEnabled());
        ((EditText) a.findViewById(R.id.etChatMessage)).setText("Good luck all");
        send.performClick();
        pass(600);
        assertEquals(View.GONE, a.findViewById(R.id.cardChatSheet).getVisibility());
        ((LinearLayout) a.findViewById(R.id.llQuickReplies)).getChildAt(0).performClick();
        pass(500);

        List<String> stored = new ArrayList<>();
        // Each stored row must carry Asha as the sender and the plain chat type, unlike the gift
        // lines that share this node.
        for (DataSnapshot m : read(FirebaseHelper.activeGames().child(game).child("chat")).getChildren()) {
            assertEquals(asha, m.child("senderUid").getValue(String.class));
            assertEquals("chat", m.child("type").getValue(String.class));
            stored.add(m.child("text").getValue(String.class));
        }
        // Rows come back in push order, so the typed text must come before the quick reply, whose
        // text is "Nice roll 🎲".
        assertEquals(List.of("Good luck all", "Nice roll 🎲"), stored);
        List<String> shown = texts(a.findViewById(R.id.llChatMessages));
        assertTrue(shown.toString(), shown.containsAll(List.of("Asha", "Good luck all", "Nice roll 🎲")));
        // The latest line pops up over the sender's own seat (bottom centre).
        TextView bubble = a.findViewById(R.id.slotBot2).findViewById(R.id.tvChatBubble);
        assertEquals("Nice roll 🎲", bubble.getText().toString());

        // Ravi sent nothing, so his freshly opened screen can only show the earlier lines by
        // loading them from the stored chat.
        otherPhone(screen, "ravi@example.com");
        GameActivity r = openGame(game).get();
        shown = texts(r.findViewById(R.id.llChatMessages));
        assertTrue(shown.toString(), shown.containsAll(List.of("Asha", "Good luck all", "Nice roll 🎲")));
    }
}
