/*
 * Tests coin gifts sent from the game screen. Asha opens the Gift sheet and picks Ravi and a
 * preset. Her balance, her ledger, the game's giftEvents and chat nodes and her coin label update
 * at once, while Ravi's credit and ledger row appear only when his own screen opens the game. The
 * second test checks refusal above the balance and that reopening the screen credits a gift just
 * once.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Coins sent to a seat leave the sender (GIFT_SENT) and reach the receiver once (GIFT_RECEIVED). */
public class GameGiftTest extends GameCase {

    private String asha, ravi, game;

    /**
     * Ravi is made first and Asha last, so Asha stays signed in; both start with 100 coins, as the
     * later balances show.
     */
    private ActivityController<GameActivity> openAsAsha() {
        ravi = account("Ravi", "ravi@example.com");
        asha = account("Asha", "asha@example.com");
        game = newGame("classic", "222222",
                seat(asha, "Asha"), seat(ravi, "Ravi"), seat("BOT_r1", "Rohan"));
        return openGame(game);
    }

    /** Opens the Gift sheet, picks the first other seat and the preset at the index, taps Send. */
    private static void sendGift(GameActivity a, int preset) {
        a.findViewById(R.id.btnToggleSocial).performClick();  // the Gift button
        pass(300);
        ((LinearLayout) a.findViewById(R.id.llGiftTargets)).getChildAt(0).performClick();
        ((LinearLayout) a.findViewById(R.id.llGiftAmounts)).getChildAt(preset).performClick();
        a.findViewById(R.id.btnSendGift).performClick();
        pass(500);
    }

    private DataSnapshot node(String child) {
        return read(FirebaseHelper.activeGames().child(game).child(child));
    }

    @Test
    public void giftLeavesSenderAndReachesReceiver() {
        ActivityController<GameActivity> screen = openAsAsha();
        GameActivity a = screen.get();
        a.findViewById(R.id.btnToggleSocial).performClick();
        pass(300);
        TextView target = (TextView) ((LinearLayout) ((LinearLayout) a.findViewById(R.id.llGiftTargets))
                .getChildAt(0)).getChildAt(1);
        assertEquals("Ravi", target.getText().toString());
        sendGift(a, 4);  // Crown, 50 coins

        // 100 held minus the 50-coin Crown leaves 50, both in the database and on the coin label.
        assertEquals(50, coins(asha));
        assertEquals("50", ((TextView) a.findViewById(R.id.tvGameCoins)).getText().toString());
        assertEquals(List.of("GIFT_SENT"), txTypes(asha));
        DataSnapshot ev = node("giftEvents").getChildren().iterator().next();
        assertEquals(ravi, ev.child("receiverUid").getValue(String.class));
        assertEquals(50L, (long) ev.child("coinValue").getValue(Long.class));
        DataSnapshot line = node("chat").getChildren().iterator().next();
        assertEquals("gift", line.child("type").getValue(String.class));
        assertTrue(texts(a.findViewById(R.id.llChatMessages)).contains("🎁 Asha sent 👑 Crown to Ravi • 50 coins"));

        otherPhone(screen, "ravi@example.com");
        GameActivity r = openGame(game).get();
        // Ravi is credited only when his own screen opens the game: 100 + 50 = 150.
        assertEquals(150, coins(ravi));
        assertEquals(List.of("GIFT_RECEIVED"), txTypes(ravi));
        assertEquals("You received 👑 Crown from Asha • +50 coins",
                ((TextView) r.findViewById(R.id.tvLiveEventBanner)).getText().toString());
    }

    @Test
    public void giftPastTheBalanceIsRefusedAndAGiftIsCreditedOnce() {
        ActivityController<GameActivity> screen = openAsAsha();
        GameActivity a = screen.get();
        // 250 exceeds the 100 held, so nothing is debited or written, and Send stays usable for
        // another try.
        sendGift(a, 8);  // Jackpot, 250 coins, more than the 100 held
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        assertEquals(100, coins(asha));
        assertTrue(txTypes(asha).isEmpty());
        assertTrue(!node("giftEvents").exists());
        assertTrue(a.findViewById(R.id.btnSendGift).isEnabled());

        sendGift(a, 2);  // Star, 25 coins
        // Only the 25-coin Star goes through: 100 - 25 = 75.
        assertEquals(75, coins(asha));

        otherPhone(screen, "ravi@example.com");
        ActivityController<GameActivity> first = openGame(game);
        assertEquals(125, coins(ravi));
        first.pause().stop().destroy();
        stopEngine();
        // After the first credit, reopening must still leave 100 + 25 = 125 and a single
        // GIFT_RECEIVED row, so a gift already credited is not credited again.
        openGame(game);  // Ravi opens the game screen again
        assertEquals(125, coins(ravi));
        assertEquals(List.of("GIFT_RECEIVED"), txTypes(ravi));
    }
}
