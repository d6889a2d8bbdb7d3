/*
 * Robolectric tests for the lobby (MainActivity) and for the wallet, transactions and profile
 * screens. Each test first seeds data through FirebaseHelper and the inherited account and signIn
 * helpers. It then opens a screen and calls settle() so that data reads and posted work finish,
 * and checks the views. It then reads stored values back with read(). The static helpers here
 * (lobby, tab, text, tap, laidOut, shownWith) are also imported by SettingsTest and SystemTest, so
 * a change to them reaches those files too.
 */
package com.telrorix.king.lobby;

import static com.telrorix.king.lobby.AccountTest.read;
import static com.telrorix.king.lobby.AccountTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.AboutSkillActivity;
import com.telrorix.king.activitiys.AddCoinsActivity;
import com.telrorix.king.activitiys.EditProfileActivity;
import com.telrorix.king.activitiys.MyMatchesActivity;
import com.telrorix.king.activitiys.PrivacyActivity;
import com.telrorix.king.activitiys.ReferActivity;
import com.telrorix.king.activitiys.SettingsActivity;
import com.telrorix.king.activitiys.SupportActivity;
import com.telrorix.king.activitiys.TermsActivity;
import com.telrorix.king.activitiys.TransactionsActivity;
import com.telrorix.king.activitiys.WalletActivity;
import com.telrorix.king.activitiys.WithdrawActivity;
import com.telrorix.king.fragments.HomeFragment;
import com.telrorix.king.fragments.LeaderboardFragment;
import com.telrorix.king.fragments.ProfileFragment;
import com.telrorix.king.fragments.SocialFragment;
import com.telrorix.king.models.Transaction;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.social.CustomContestHelper;
import com.telrorix.king.utils.social.SocialHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The lobby's tabs, home, leaderboard, wallet, transactions and profile. */
public class LobbyTest extends TestSupport {

    /**
     * Runs the activity through its full start-up lifecycle. The settle() call afterwards lets the
     * screen's data loads and posted work finish before any view is checked.
     */
    static MainActivity lobby() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return m;
    }

    /**
     * Returns whichever fragment currently fills contentFrame. It is null if none has been added
     * yet.
     */
    static Fragment tab(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /**
     * Picks the lookup by holder type: Activity, then Dialog, and anything else is cast to View.
     * Any other holder throws ClassCastException, and an id that is missing or not a TextView
     * fails on the cast or on getText().
     */
    static String text(Object holder, int id) {
        View v = holder instanceof Activity ? ((Activity) holder).findViewById(id)
                : holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Sends a full press (down, then up) through the view's touch handling rather than
     * performClick, so touch listeners see it too. View.onTouchEvent posts the click on ACTION_UP,
     * so idle(50) is needed for the click to actually run.
     */
    static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(50);
    }

    /** Lays a list out as the screen would, so its rows are bound. */
    static RecyclerView laidOut(Activity a, int id) {
        // Robolectric does not lay out views on its own, and until it does
        // findViewHolderForAdapterPosition returns null. An exact 1080 by 4000 size is tall enough
        // to bind every row these tests check.
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    static int shownWith(int viewId) {
        int n = 0;
        // getShownDialogs also keeps dismissed dialogs, so isShowing() filters those out. The
        // count tells whether a popup was shown twice or not at all.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) n++;
        return n;
    }

    /**
     * Seeds one friend request and one contest invite that name Asha's uid, so the Social badge
     * must read 2 once she signs in.
     */
    @Test
    public void tabsSwitchAndSocialBadgeCountsRequests() {
        String a = account("Asha", "asha@example.com");
        account("Ben", "ben@example.com");
        SocialHelper.sendFriendRequest(a, null);
        CustomContestHelper.createAndInvite("1v1", 2, 0, 0, true, Collections.singletonList(a), null);
        settle();
        signIn("asha@example.com");

        MainActivity m = lobby();
        assertTrue(tab(m) instanceof HomeFragment);
        assertEquals("2", text(m, R.id.navSocialBadge));
        assertEquals(View.VISIBLE, m.findViewById(R.id.navSocialBadge).getVisibility());
        // navs and tabs are parallel arrays; each click must leave the matching fragment class in
        // contentFrame. The order ends on Home, so the round trip returns to the starting tab.
        int[] navs = {R.id.navRank, R.id.navSocial, R.id.navProfile, R.id.navHome};
        Class<?>[] tabs = {LeaderboardFragment.class, SocialFragment.class, ProfileFragment.class, HomeFragment.class};
        for (int i = 0; i < navs.length; i++) {
            m.findViewById(navs[i]).performClick();
            settle();
            assertEquals(tabs[i], tab(m).getClass());
        }

        // A lobby started with openTab=social must open on SocialFragment instead of the default
        // Home tab.
        Intent social = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("openTab", "social");
        MainActivity s = Robolectric.buildActivity(MainActivity.class, social).setup().get();
        settle();
        assertTrue(tab(s) instanceof SocialFragment);
    }

    @Test
    public void homeShowsPlayerTickerAndClaimsTheDailyBonus() {
        String uid = account("Asha", "asha@example.com");
        Map<String, Object> item = new HashMap<>();
        item.put("primary", "Mira won 40 coins");
        item.put("secondary", "1V2 table");
        // An entry with no primary line is skipped, not read as a string.
        FirebaseHelper.root().child("publicFeed").child("homeTicker").push().child("secondary").setValue("Blank");
        // push() keys sort in creation order, so this readable item follows the blank one, and the
        // ticker must still reach it.
        FirebaseHelper.root().child("publicFeed").child("homeTicker").push().setValue(item);

        MainActivity m = lobby();
        assertEquals("Hi, Asha 👋", text(m, R.id.tvHiName));
        // A fresh account shows 100 coins, no wins and a ready reward; the claim below turns 100
        // into 101.
        assertEquals("100", text(m, R.id.tvCoins));
        assertEquals("Level 1  •  0/5 wins", text(m, R.id.tvLevel));
        assertEquals("Mira won 40 coins", text(m, R.id.tvTickerPrimary));
        assertEquals("Reward Ready", text(m, R.id.tvRewardFabTimer));

        // tap rather than performClick, so the button's press handling runs as it would on screen.
        tap(m.findViewById(R.id.rewardFab));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Collect 1 Coin", text(d, R.id.btnClaimDailyBonus));
        d.findViewById(R.id.btnClaimDailyBonus).performClick();
        settle();
        assertEquals("+1 coin added to wallet history", ShadowToast.getTextOfLatestToast());
        assertEquals("101", text(m, R.id.tvCoins));
        // Right after a claim the next reward is about 24 hours away, so the countdown starts with
        // 23h 59m.
        assertTrue(text(m, R.id.tvRewardFabTimer).startsWith("23h 59m"));
        DataSnapshot u = read(FirebaseHelper.user(uid));
        // The claim is stored as well as shown: streakCount 1 and a BONUS entry in the
        // transactions.
        assertEquals(1L, (long) u.child("dailyBonus").child("streakCount").getValue(Long.class));
        assertEquals("BONUS", u.child("transactions").getChildren().iterator().next().child("type").getValue(String.class));

        // A second tap the same day finds the reward locked.
        d.dismiss();
        tap(m.findViewById(R.id.rewardFab));
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Reward Locked", text(again, R.id.btnClaimDailyBonus));
        again.findViewById(R.id.btnClaimDailyBonus).performClick();
        settle();
        assertEquals("Next reward timer is still running", ShadowToast.getTextOfLatestToast());
        // The locked claim leaves the stored balance at 101, so nothing was credited a second
        // time.
        assertEquals(101L, (long) read(FirebaseHelper.user(uid)).child("coins").getValue(Long.class));
    }

    /**
     * Calls claimDailyBonus three times without any screen. The results are kept in arrays because
     * a lambda can write to array elements but not to local variables.
     */
    @Test
    public void dailyBonusPaysOncePerDay() {
        String uid = account("Asha", "asha@example.com");
        boolean[] ok = new boolean[3];
        int[] day = new int[3];
        // The callback receives awarded, streak, balance and next time; only awarded and streak
        // are kept.
        FirebaseHelper.claimDailyBonus((awarded, streak, bal, next) -> { ok[0] = awarded; day[0] = streak; });
        settle();
        // A same-day repeat must report awarded=false.
        FirebaseHelper.claimDailyBonus((awarded, streak, bal, next) -> ok[1] = awarded);
        settle();
        // A day later: the stored time of the next claim has passed.
        FirebaseHelper.user(uid).child("dailyBonus").child("nextEligibleAt").setValue(System.currentTimeMillis() - 1);
        FirebaseHelper.claimDailyBonus((awarded, streak, bal, next) -> { ok[2] = awarded; day[2] = streak; });
        settle();

        assertTrue(ok[0]);
        assertFalse(ok[1]);
        assertTrue(ok[2]);
        // The streak goes 1 on day one to 2 on day two.
        assertEquals(1, day[0]);
        assertEquals(2, day[2]);
        DataSnapshot u = read(FirebaseHelper.user(uid));
        // 100 starting coins + 1 + 1 = 102, with exactly two transactions, which shows the refused
        // claim wrote nothing.
        assertEquals(102L, (long) u.child("coins").getValue(Long.class));
        assertEquals(2L, u.child("transactions").getChildrenCount());
    }

    @Test
    public void signupBonusPopupShowsOnce() {
        String uid = account("Asha", "asha@example.com");
        // Granted before the lobby opens, so the lobby finds the popup pending when it starts.
        FirebaseHelper.grantSignupBonusIfEligible(null);
        settle();

        MainActivity m = lobby();
        assertEquals(1, shownWith(R.id.cardSignupBonus));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClaimSignupBonus).performClick();
        settle();
        // Extra idle time lets the dismissal finish before the showing dialogs are counted.
        idle(200);
        assertEquals(0, shownWith(R.id.cardSignupBonus));
        // The stored pending flag turns FALSE after the claim, and that flag is what keeps the
        // popup away later.
        assertEquals(Boolean.FALSE,
                read(FirebaseHelper.user(uid)).child("signupBonusPopupPending").getValue(Boolean.class));

        m.findViewById(R.id.navRank).performClick();
        settle();
        m.findViewById(R.id.navHome).performClick();
        settle();
        // Switching tabs and then opening a new lobby instance must still show no signup popup.
        lobby();
        assertEquals(0, shownWith(R.id.cardSignupBonus));
    }

    @Test
    public void leaderboardRanksPlayersByCoins() {
        account("Asha", "asha@example.com");
        // Nine other players plus Asha with her starting 100 coins give ten ranks: P900 to P200
        // fill eight fixed slots, and ranks 9 and 10 go to the list.
        long[] coins = {900, 800, 700, 600, 500, 400, 300, 200, 50};
        for (int i = 0; i < coins.length; i++) {
            Map<String, Object> p = new HashMap<>();
            p.put("name", "P" + coins[i]);
            p.put("coins", coins[i]);
            p.put("level", 2);
            FirebaseHelper.user("other" + i).setValue(p);
        }

        MainActivity m = lobby();
        m.findViewById(R.id.navRank).performClick();
        settle();
        // Slots 1 to 3 show name, score and level; slots 4 to 8 are the rows named tvName4 up to
        // tvName8Row.
        assertEquals("P900", text(m, R.id.tvName1));
        assertEquals("P800", text(m, R.id.tvName2));
        assertEquals("P700", text(m, R.id.tvName3));
        assertEquals("900", text(m, R.id.tvScore1));
        assertEquals("Level 2", text(m, R.id.tvLevel1));
        assertEquals("P600", text(m, R.id.tvName4));
        assertEquals("P200", text(m, R.id.tvName8Row));

        RecyclerView rest = laidOut(m, R.id.rvAllPlayers);
        // The list holds only the two players past the fixed slots: Asha at rank 9 with 100 coins,
        // then P50.
        assertEquals(2, rest.getAdapter().getItemCount());
        View first = rest.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("9", text(first, R.id.tvRank));
        assertEquals("Asha", text(first, R.id.tvName));
        assertEquals("P50", text(rest.findViewHolderForAdapterPosition(1).itemView, R.id.tvName));
    }

    @Test
    public void walletShowsBalanceAndOpensItsScreens() {
        account("Asha", "asha@example.com");
        // Two transactions are added while the balance stays at 100; the wallet must show both and
        // list the newest (WIN 18) first as a credit.
        FirebaseHelper.addTransaction(new Transaction("ENTRY", 10, "SUCCESS", "1v1 contest"));
        FirebaseHelper.addTransaction(new Transaction("WIN", 18, "SUCCESS", "1v1 contest"));

        ActivityController<WalletActivity> c = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity w = c.get();
        settle();
        idle(1000);
        assertEquals("100", text(w, R.id.tvCoinBalance));
        // At this balance the rupee figure equals the coin count.
        assertEquals("₹ 100", text(w, R.id.tvRupeeBalance));
        assertEquals("🎁  50 Free Coins", text(w, R.id.tvFreeCoinsChip));
        assertEquals(View.GONE, w.findViewById(R.id.tvEmptyTxn).getVisibility());
        RecyclerView rv = laidOut(w, R.id.rvWalletTxn);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("+18", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvTxnAmount));

        int[] buttons = {R.id.btnAddCoins, R.id.btnWithdraw, R.id.btnViewAll};
        Class<?>[] opens = {AddCoinsActivity.class, WithdrawActivity.class, TransactionsActivity.class};
        // Each button opens its screen only after a delay, hence idle(200) before reading the next
        // started activity, which also removes it from the queue.
        for (int i = 0; i < buttons.length; i++) {
            w.findViewById(buttons[i]).performClick();
            idle(200);
            assertEquals(opens[i].getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        }
        // Add Coins then Back at once: the screen closes before the delayed open, which is dropped.
        w.findViewById(R.id.btnAddCoins).performClick();
        w.findViewById(R.id.btnBackWallet).performClick();
        // Back finishes the screen at once, before the delayed Add Coins open runs.
        assertTrue(w.isFinishing());
        c.pause().stop().destroy();
        // After destroy, waiting past the delay must start nothing. The queue was emptied by the
        // loop, so any open here would come from this last click.
        idle(200);
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void transactionsListNewestFirstWithCreditsGreen() {
        account("Asha", "asha@example.com");
        String[] types = {"ENTRY", "WIN", "PACK_BONUS", "GIFT_SENT", "GIFT_RECEIVED", "WITHDRAW"};
        // Amounts are 10 up to 15 in insert order; only WITHDRAW is PENDING and the rest succeed.
        for (int i = 0; i < types.length; i++) {
            FirebaseHelper.addTransaction(new Transaction(types[i], 10 + i,
                    "WITHDRAW".equals(types[i]) ? "PENDING" : "SUCCESS", "row " + i));
        }

        TransactionsActivity t = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        settle();
        RecyclerView rv = laidOut(t, R.id.rvAllTxn);
        assertEquals(6, rv.getAdapter().getItemCount());
        // Newest first, so WITHDRAW 15 comes first. Credits (GIFT_RECEIVED, PACK_BONUS, WIN) get +
        // and debits (WITHDRAW, GIFT_SENT, ENTRY) get -.
        String[] amounts = {"-15", "+14", "-13", "+12", "+11", "-10"};
        for (int i = 0; i < amounts.length; i++) {
            TextView amount = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvTxnAmount);
            assertEquals(amounts[i], amount.getText().toString());
            // Credits must be drawn green (0xFF32D583) and debits red (0xFFFF6B6B).
            assertEquals(amounts[i].startsWith("+") ? 0xFF32D583 : 0xFFFF6B6B, amount.getCurrentTextColor());
        }
        assertEquals("PENDING", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvTxnStatus));
    }

    @Test
    public void profileShowsStatsCopiesAndOpensMenuRows() {
        String uid = account("Asha", "asha@example.com");
        Map<String, Object> stats = new HashMap<>();
        // Only the match stats are written; the test writes no level itself.
        stats.put("totalMatches", 7L);
        stats.put("matchesWon", 6L);
        stats.put("winRate", 85.7);
        FirebaseHelper.user(uid).updateChildren(stats);
        // The profile's ID field shows the stored referralCode, not the uid, so the expected value
        // is read from the database.
        String code = read(FirebaseHelper.user(uid)).child("referralCode").getValue(String.class);

        MainActivity m = lobby();
        m.findViewById(R.id.navProfile).performClick();
        settle();
        assertEquals("Asha", text(m, R.id.tvName));
        assertEquals("Level 2", text(m, R.id.tvLevel));
        assertEquals("7", text(m, R.id.tvTotalMatches));
        assertEquals("6", text(m, R.id.tvMatchesWon));
        // The stored 85.7 is shown with a percent sign appended.
        assertEquals("85.7%", text(m, R.id.tvWinRate));
        assertEquals("asha@example.com", text(m, R.id.tvEmail));
        assertEquals(code, text(m, R.id.tvUserId));

        ClipboardManager clip = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the email card must put the email on the system clipboard and show a toast; the
        // ID card copies the referral code.
        m.findViewById(R.id.cardEmail).performClick();
        assertEquals("asha@example.com", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Email copied", ShadowToast.getTextOfLatestToast());
        m.findViewById(R.id.cardUserId).performClick();
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());

        int[] rows = {R.id.menuEditProfile, R.id.menuWallet, R.id.menuMyMatches, R.id.menuTransaction,
                R.id.menuRefer, R.id.menuSettings, R.id.menuSupport, R.id.menuTerms, R.id.menuPrivacy,
                R.id.menuAboutSkill};
        Class<?>[] opens = {EditProfileActivity.class, WalletActivity.class, MyMatchesActivity.class,
                TransactionsActivity.class, ReferActivity.class, SettingsActivity.class, SupportActivity.class,
                TermsActivity.class, PrivacyActivity.class, AboutSkillActivity.class};
        // Clears activities started earlier so that each pop in the loop is the one opened by that
        // row.
        shadowOf(m).clearNextStartedActivities();
        for (int i = 0; i < rows.length; i++) {
            m.findViewById(rows[i]).performClick();
            // Menu rows open their screens after a delay, as the wallet buttons do, so each click
            // waits before checking.
            idle(200);
            assertEquals(opens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
