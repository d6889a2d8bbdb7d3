/*
 * Robolectric tests of withdrawing coins. Each test gives a signed-in user a balance, opens
 * Withdraw from the wallet, fills the method fields and the amount, and submits. The checks then
 * read the toast, the user's coins, the public withdraw-requests node and the user's transaction
 * rows, using helpers shared with AddCoinsTest. The admin's decision is played by writing a
 * request's status straight into the database. The app's reaction to that write, a new row status
 * or a refund, is checked after the looper has run.
 */
package com.telrorix.king.money;

import static com.telrorix.king.money.AddCoinsTest.coins;
import static com.telrorix.king.money.AddCoinsTest.notifications;
import static com.telrorix.king.money.AddCoinsTest.rows;
import static com.telrorix.king.money.AddCoinsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.WalletActivity;
import com.telrorix.king.activitiys.WithdrawActivity;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Withdrawing from the wallet; the admin's SUCCESS or FAILED reaches the user. */
public class WithdrawTest extends TestSupport {

    /** A signed-in user holding the given coins, on the Withdraw screen opened from the wallet. */
    private static WithdrawActivity openWithdraw(String uid, long balance) {
        // The balance is written before the wallet is built, so the screens opened from it read
        // this value. The idles let each screen's database reads and the click's start of
        // WithdrawActivity complete before next() fetches the started activity.
        FirebaseHelper.user(uid).child("coins").setValue(balance);
        WalletActivity w = Robolectric.buildActivity(WalletActivity.class).setup().get();
        idle(500);
        w.findViewById(R.id.btnWithdraw).performClick();
        idle(200);
        WithdrawActivity a = next(w, WithdrawActivity.class);
        idle(1000);
        return a;
    }

    private static void type(WithdrawActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // The short idle puts values derived from the field on screen before the next assertion,
        // such as the receive amount checked in the first test.
        idle(50);
    }

    private static void submit(WithdrawActivity a) {
        a.findViewById(R.id.btnWithdrawNow).performClick();
        // Two steps: the request is written after the coins are taken, and a layout pass holds
        // later posts until the next frame.
        idle(250);
        idle(250);
    }

    private static DataSnapshot requests() {
        // Task.getResult throws if the task has not completed, so the idle must come first. The
        // snapshot holds every request, not only this user's.
        Task<DataSnapshot> t = FirebaseHelper.publicWithdrawRequests().get();
        idle(100);
        return t.getResult();
    }

    /** The admin panel's write of a request's status. */
    private static void admin(String reqId, String status) {
        // Only the status child is written. The idle lets the app's listener react, for example by
        // rewriting the user's row or refunding.
        FirebaseHelper.publicWithdrawRequests().child(reqId).child("status").setValue(status);
        idle(500);
    }

    @Test
    public void withdrawToUpiIsHeldThenAdminCompletesIt() throws Exception {
        String uid = account("Asha", "asha@example.com");
        WithdrawActivity a = openWithdraw(uid, 1000);
        // The preset chip picks 500. The net shown is 500 less 75 GST, ₹425, the same split the
        // transaction row records below.
        a.findViewById(R.id.amt500).performClick();
        type(a, R.id.etUpiId, "asha@okbank");
        assertEquals("₹425", ((TextView) a.findViewById(R.id.tvReceiveAmount)).getText().toString());
        submit(a);

        assertEquals("Withdraw request submitted — admin will complete shortly", toast());
        // Coins leave at submit, before any admin decision: 1000 − 500 = 500, while the request
        // waits as PENDING.
        assertEquals(500, coins(uid));
        DataSnapshot req = requests().getChildren().iterator().next();
        assertEquals(uid, req.child("uid").getValue(String.class));
        assertEquals(500L, (long) req.child("amount").getValue(Long.class));
        assertEquals("UPI", req.child("method").getValue(String.class));
        assertEquals("PENDING", req.child("status").getValue(String.class));
        assertEquals("asha@okbank", req.child("details").child("upiId").getValue(String.class));
        assertEquals(List.of("WITHDRAW 500 PENDING ₹500 (GST -₹75, Net ₹425) to asha@okbank"), rows(uid));
        assertEquals(1, notifications(1));
        idle(1000);
        // The screen closes itself within the extra second after a successful submit.
        assertTrue(a.isFinishing());

        admin(req.getKey(), "SUCCESS");
        assertEquals(List.of("WITHDRAW 500 SUCCESS ₹500 (GST -₹75, Net ₹425) to asha@okbank"), rows(uid));
        // SUCCESS only changes the row's status; no coins come back.
        assertEquals(500, coins(uid));
    }

    @Test
    public void amountsOutside100To2000OrPastTheDaysLimitAreRefused() {
        String uid = account("Asha", "asha@example.com");
        WithdrawActivity a = openWithdraw(uid, 5000);
        type(a, R.id.etUpiId, "asha@okbank");
        type(a, R.id.etCustomAmount, "99");
        submit(a);
        assertEquals("Minimum withdraw is ₹100", toast());
        type(a, R.id.etCustomAmount, "2001");
        submit(a);
        assertEquals("Maximum per request is ₹2000", toast());
        // Neither refused amount, 99 or 2001, touched the balance or created a request node.
        assertEquals(5000, coins(uid));
        assertFalse(requests().exists());

        // 1500 today, then 600 more would pass the day's 2000.
        type(a, R.id.etCustomAmount, "1500");
        submit(a);
        assertEquals(3500, coins(uid));
        // Reopening passes the 3500 already held. The new screen counts the day's earlier 1500 and
        // shows 2000 − 1500 = 500 left.
        a = openWithdraw(uid, 3500);
        assertEquals("📅 Daily limit: ₹2000 — left today: ₹500",
                ((TextView) a.findViewById(R.id.tvDailyLeft)).getText().toString());
        type(a, R.id.etUpiId, "asha@okbank");
        type(a, R.id.etCustomAmount, "600");
        submit(a);
        // 600 exceeds the 500 left, so it is refused, and the only request is still the one for
        // 1500.
        assertEquals("Daily limit ₹2000 — only ₹500 left today", toast());
        assertEquals(3500, coins(uid));
        assertEquals(1, requests().getChildrenCount());
    }

    @Test
    public void malformedUpiIfscOrPaypalEmailIsRefused() {
        String uid = account("Asha", "asha@example.com");
        WithdrawActivity a = openWithdraw(uid, 1000);
        a.findViewById(R.id.amt200).performClick();
        type(a, R.id.etUpiId, "asha.okbank");
        submit(a);
        // A UPI ID without an @ fails the name@bank check.
        assertEquals("Invalid UPI ID — format must be name@bank", toast());

        a.findViewById(R.id.methodBank).performClick();
        // Every bank field is filled, so only the IFSC value can cause the refusal.
        type(a, R.id.etBankHolder, "Asha Rao");
        type(a, R.id.etBankAccount, "123456789012");
        type(a, R.id.etBankIfsc, "SBIN1234567");
        type(a, R.id.etBankBranch, "SBI Pune");
        submit(a);
        assertEquals("Invalid IFSC code (e.g. SBIN0001234)", toast());

        a.findViewById(R.id.methodPaypal).performClick();
        type(a, R.id.etPaypalEmail, "asha@");
        submit(a);
        assertEquals("Enter a valid PayPal email", toast());

        assertEquals(1000, coins(uid));
        assertFalse(requests().exists());
        assertTrue(rows(uid).isEmpty());
        // After three refusals nothing was charged or recorded. The button stays enabled so the
        // user can correct the form and submit again.
        assertTrue(a.findViewById(R.id.btnWithdrawNow).isEnabled());
    }

    @Test
    public void adminFailedRefundsOnce() {
        String uid = account("Asha", "asha@example.com");
        WithdrawActivity a = openWithdraw(uid, 1000);
        a.findViewById(R.id.amt300).performClick();
        a.findViewById(R.id.methodPaypal).performClick();
        type(a, R.id.etPaypalEmail, "asha@example.com");
        submit(a);
        // 300 is taken at submit: 1000 − 300 = 700.
        assertEquals(700, coins(uid));
        String reqId = requests().getChildren().iterator().next().getKey();

        // The admin fails it and adds a reason, two quick writes.
        FirebaseHelper.publicWithdrawRequests().child(reqId).child("status").setValue("FAILED");
        FirebaseHelper.publicWithdrawRequests().child(reqId).child("reason").setValue("Bad account");
        idle(500);
        // The two back-to-back writes give back 300 once: 700 + 300 = 1000. The row turns FAILED
        // and keeps its split of 45 GST and 255 net.
        assertEquals(1000, coins(uid));
        assertEquals(List.of("WITHDRAW 300 FAILED ₹300 (GST -₹45, Net ₹255) to asha@example.com"), rows(uid));

        // Written again later, and the user signs in again: no second refund.
        admin(reqId, "REJECTED");
        signIn("asha@example.com");
        idle(500);
        // A later REJECTED write and a fresh sign-in still leave 1000, so this request is refunded
        // only once.
        assertEquals(1000, coins(uid));
    }
}
