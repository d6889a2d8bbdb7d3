/*
 * Tests refer-and-earn: the Refer screen shows the user's own code, applies another user's code,
 * shares it and lists the referrer's history. A referral reward is paid only when the referred
 * user tops up at least ₹49. Top-ups run either through the real Add Coins screen with Google Play
 * or through FirebaseHelper.creditTopup directly. Results are read straight from the user's fields
 * in the database and from shared AddCoinsTest helpers.
 */
package com.telrorix.king.money;

import static com.telrorix.king.money.AddCoinsTest.coins;
import static com.telrorix.king.money.AddCoinsTest.notifications;
import static com.telrorix.king.money.AddCoinsTest.openAddCoins;
import static com.telrorix.king.money.AddCoinsTest.rows;
import static com.telrorix.king.money.AddCoinsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.AddCoinsActivity;
import com.telrorix.king.activitiys.ReferActivity;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Refer and earn; a code is applied, shared, listed, and rewarded on a top-up of 49 or more. */
public class ReferTest extends TestSupport {

    private static String field(String uid, String name) {
        Task<DataSnapshot> t = FirebaseHelper.user(uid).child(name).get();
        idle(100);
        // Any stored value is returned as text, and an absent field as null, which lets tests
        // assert a code was never applied.
        Object v = t.getResult().getValue();
        return v == null ? null : v.toString();
    }

    private static ReferActivity openRefer() {
        ReferActivity r = Robolectric.buildActivity(ReferActivity.class).setup().get();
        // Leaves time for the screen to load the user's code and referral history.
        idle(500);
        return r;
    }

    private static void apply(ReferActivity r, String code) {
        ((EditText) r.findViewById(R.id.etApplyCode)).setText(code);
        r.findViewById(R.id.btnApplyCode).performClick();
        // Applying a code needs database lookups, hence the longer idle before reading the toast.
        idle(300);
    }

    @Test
    public void codeAppliedSharedListedAndRewardedOnTopUp() throws Exception {
        String ravi = account("Ravi", "ravi@example.com");
        String code = field(ravi, "referralCode");
        String meena = account("Meena", "meena@example.com");

        ReferActivity r = openRefer();
        String own = ((TextView) r.findViewById(R.id.tvReferralCode)).getText().toString();
        // The screen opens for the most recently created account, so it shows the second user's
        // code.
        assertEquals(field(meena, "referralCode"), own);
        // The lower-cased code is still accepted, so matching ignores case.
        apply(r, code.toLowerCase());
        assertEquals("Code applied! Recharge ₹49 or more to unlock referral bonus 🎁", toast());
        // referredBy stores the referrer's uid, not the code.
        assertEquals(ravi, field(meena, "referredBy"));
        // After a successful apply the input is disabled, so only one code can be applied.
        assertFalse(r.findViewById(R.id.etApplyCode).isEnabled());

        r.findViewById(R.id.btnShareGeneral).performClick();
        Intent chooser = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent whose text carries the user's own code.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Use my code: " + own));

        // Meena's first top-up of 49 (Google Play, paid): both of them earn.
        BillingClient.addProductForTests("coins_49", "₹49.00", "INR");
        // The default ₹49 amount is bought as coins_49 through Google Play, so the purchase must
        // be set to succeed.
        BillingClient.setNextPurchasePurchasedForTests(true);
        AddCoinsActivity a = openAddCoins().get();
        a.findViewById(R.id.payGooglePlay).performClick();
        a.findViewById(R.id.btnPay).performClick();
        AddCoinsTest.await(a::isFinishing);
        // 100 plus 49 plus a 10 referral bonus; a 49 top-up carries no pack bonus.
        assertEquals(100 + 49 + 10, coins(meena));
        assertTrue(rows(meena).toString(), rows(meena).contains("REF_BONUS 10 SUCCESS Referral bonus on top-up of ₹49"));

        // Ravi's Refer screen: Meena in the history, earned, and his reward.
        signIn("ravi@example.com");
        r = openRefer();
        // The referrer gets the same 10 coins, giving 110.
        assertEquals(110, coins(ravi));
        assertEquals("1", ((TextView) r.findViewById(R.id.tvReferCount)).getText().toString());
        assertEquals("+10 coins", ((TextView) r.findViewById(R.id.tvTotalEarned)).getText().toString());
        RecyclerView rv = r.findViewById(R.id.rvReferHistory);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertEquals("Meena", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("EARNED", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("+10", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(3, notifications(3));   // Meena's deposit; to Ravi: Meena joined, her top-up earned him 10
    }

    @Test
    public void ownOrUnknownCodeIsRefused() {
        account("Ravi", "ravi@example.com");
        String meena = account("Meena", "meena@example.com");
        ReferActivity r = openRefer();
        // Applying one's own code is refused before any other check is reported.
        apply(r, field(meena, "referralCode"));
        assertEquals("Cannot use your own code", toast());
        apply(r, "DICEZZZZZZZZ");
        assertEquals("Invalid code", toast());
        assertNull(field(meena, "referredBy"));
        // After failed applies the button stays enabled so another code can be tried.
        assertTrue(r.findViewById(R.id.btnApplyCode).isEnabled());
    }

    @Test
    public void rewardOnlyOnTopUpOf49OrMore() {
        String ravi = account("Ravi", "ravi@example.com");
        String code = field(ravi, "referralCode");
        String meena = account("Meena", "meena@example.com");
        apply(openRefer(), code);

        // Credits the signed-in user directly, bypassing the screen; the callback is ignored.
        FirebaseHelper.creditTopup(48, "GPB", "t1", null, (ok, c, reward, msg) -> { });
        idle(300);
        assertEquals(148, coins(meena));
        // A 48 top-up is credited but pays no reward to either user.
        assertEquals(100, coins(ravi));

        FirebaseHelper.creditTopup(49, "GPB", "t2", null, (ok, c, reward, msg) -> { });
        idle(300);
        // The later 49 top-up still earns the reward, so an earlier small top-up does not use it
        // up: 148 + 49 + 10 = 207.
        assertEquals(148 + 49 + 10, coins(meena));
        assertEquals(110, coins(ravi));
    }
}
