/*
 * Drives the wallet top-up screen under Robolectric against a payment backend started before each
 * test, covering Razorpay, Google Play billing and PayPal. Each test makes an account, reaches the
 * top-up screen through the wallet as a user would, and starts a payment path. It then reads the
 * coin balance and ledger back from the database and checks toasts and posted notifications.
 * Accounts start at 100 coins here, so credits are asserted as 100 plus pack and bonus. The static
 * helpers are shared with other money tests by static import.
 */
package com.telrorix.king.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.AddCoinsActivity;
import com.telrorix.king.activitiys.WalletActivity;
import com.telrorix.king.utils.BillingHelper;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SkillGameConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import backend.PaymentBackend;

/** Adding coins from the wallet with Razorpay, Google Play and PayPal; unpaid by default; responsible-play limits. */
public class AddCoinsTest extends TestSupport {

    @Before
    public void backend() throws Exception {
        // Runs before every test, so the order, verification and capture calls made by the screen
        // always have a backend to answer them.
        PaymentBackend.start();
    }

    /** Opens the wallet and taps Add Coins, as the user does. */
    static ActivityController<AddCoinsActivity> openAddCoins() {
        // Goes through the wallet instead of launching the top-up screen directly, so the Add
        // Coins button and the intent it builds are tested too.
        WalletActivity w = Robolectric.buildActivity(WalletActivity.class).setup().get();
        idle(500);
        w.findViewById(R.id.btnAddCoins).performClick();
        idle(200);
        // Takes the intent Robolectric recorded and reuses it to build the Activity, so anything
        // the wallet put in it reaches the screen.
        Intent i = shadowOf(w).getNextStartedActivity();
        assertEquals(AddCoinsActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<AddCoinsActivity> c = Robolectric.buildActivity(AddCoinsActivity.class, i).setup();
        // Gives the screen time to load its initial state before callers assert on labels and
        // prices.
        idle(1000);
        return c;
    }

    /** Waits for OkHttp's calls to the backend and the main-thread work they post. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms so OkHttp's background threads can answer, then idles the main
        // looper 50 ms to run what they post; after 100 rounds (about 5 s of sleep) it gives up
        // silently and leaves the caller's next assertion to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
    }

    static long coins(String uid) {
        Task<DataSnapshot> t = FirebaseHelper.user(uid).child("coins").get();
        // The Firebase Task only completes once the looper runs, and getResult on an incomplete
        // Task throws.
        idle(100);
        return t.getResult().getValue(Long.class);
    }

    /** The user's ledger rows as "TYPE amount status note". */
    static List<String> rows(String uid) {
        // Ordered by the date child, so get(0) in the tests is the row with the smallest date.
        Task<DataSnapshot> t = FirebaseHelper.user(uid).child("transactions").orderByChild("date").get();
        idle(100);
        List<String> out = new ArrayList<>();
        for (DataSnapshot ds : t.getResult().getChildren()) {
            // Missing children print as "null"; a Razorpay row reads, for example, "ADD 199
            // SUCCESS Razorpay • pay_test_1 • pay_test_1".
            out.add(ds.child("type").getValue(String.class) + " " + ds.child("amount").getValue(Long.class)
                    + " " + ds.child("status").getValue(String.class) + " " + ds.child("note").getValue(String.class));
        }
        return out;
    }

    /** Notifications posted; waits for any given count, as they go out once Glide has the avatar. */
    static int notifications(int expected) throws InterruptedException {
        // Polls up to 200 rounds of about 100 ms until at least the expected count appears, then
        // returns the real count, so assertEquals still catches extra notifications already
        // posted.
        for (int i = 0; i < 200 && notifications() < expected; i++) {
            Thread.sleep(50);
            idle(50);
        }
        return notifications();
    }

    static int notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts through the shadow of the application's NotificationManager, so notifications
        // from every Activity are included.
        return shadowOf(nm).size();
    }

    static String toast() {
        // Only the latest toast is returned; each assertion therefore checks the most recent
        // message, not the full sequence.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Plays the Razorpay sheet for a user who pays: the sheet opens on an order from the backend,
     * the order is marked paid there and the Activity gets onPaymentSuccess, as the checkout SDK
     * would give it.
     */
    static void payInCheckout(AddCoinsActivity a, String paymentId, boolean markPaid) throws Exception {
        // Kept so the wait below can tell when the click has produced a new order.
        String before = PaymentBackend.lastRazorpayOrderId();
        // Without this the sheet reports a cancellation, as the first half of
        // razorpayUnpaidThenPaid shows.
        Checkout.leaveNextOpenForTests();
        a.findViewById(R.id.btnPay).performClick();
        // Waits until the backend has created the order for this click before acting on it.
        await(() -> !Objects.equals(before, PaymentBackend.lastRazorpayOrderId()));
        String order = PaymentBackend.lastRazorpayOrderId();
        // With markPaid false the backend never records the payment, which is how the
        // forged-success case is made.
        if (markPaid) PaymentBackend.markRazorpayPaid(order, paymentId);
        // Calls the success callback directly, with a signature built as "sig_" plus the payment
        // id.
        a.onPaymentSuccess(paymentId, new PaymentData(order, "sig_" + paymentId));
    }

    @Test
    public void razorpayUnpaidThenPaid() throws Exception {
        String uid = account("Asha", "asha@example.com");
        ActivityController<AddCoinsActivity> c = openAddCoins();
        AddCoinsActivity a = c.get();
        Button pay = a.findViewById(R.id.btnPay);
        // The screen opens on a ₹49 amount, which several tests rely on.
        assertEquals("Pay ₹49", pay.getText().toString());

        // The sheet is closed without paying: an order was made, no coins, the Pay button is back.
        String before = PaymentBackend.lastRazorpayOrderId();
        // No leaveNextOpenForTests here, so the sheet closes as cancelled with code 0 and the
        // button comes back enabled.
        pay.performClick();
        await(pay::isEnabled);
        assertNotEquals(before, PaymentBackend.lastRazorpayOrderId());
        assertEquals("Payment failed: Payment cancelled (0)", toast());
        assertEquals("Pay ₹49", pay.getText().toString());
        assertEquals(100, coins(uid));
        assertTrue(rows(uid).isEmpty());

        // The 199 pack, paid in the sheet: verified, 199 + 20 bonus, ADD row, notification.
        a.findViewById(R.id.row100Coins).performClick();
        idle(100);
        payInCheckout(a, "pay_test_1", true);
        // The Activity finishes only after the credit, so waiting on it orders the balance checks
        // after the write.
        await(a::isFinishing);
        // 100 starting coins plus 199 paid plus a 20 pack bonus gives 319.
        assertEquals(100 + 199 + 20, coins(uid));
        assertTrue(rows(uid).toString(), rows(uid).contains("ADD 199 SUCCESS Razorpay • pay_test_1 • pay_test_1"));
        assertTrue(rows(uid).toString(), rows(uid).contains("PACK_BONUS 20 SUCCESS Top-up bonus on ₹199 pack"));
        assertEquals(1, notifications(1));
        assertEquals("₹199 added successfully ✓ (+ 20 pack bonus 🎁)", toast());
        // Only the 199 paid counts toward the daily deposit total; the 20 bonus does not.
        assertEquals(199, SkillGameConfig.getDailyDepositUsed(a));
    }

    @Test
    public void dailyLimitAndSelfExclusionRefuseATopUp() throws Exception {
        String uid = account("Asha", "asha@example.com");
        SkillGameConfig.setDailyDepositLimit(RuntimeEnvironment.getApplication(), 100);
        // With a limit of 100 and 60 already used, the default 49 top-up would reach 109 and is
        // refused.
        SkillGameConfig.addDepositUsed(RuntimeEnvironment.getApplication(), 60);
        AddCoinsActivity a = openAddCoins().get();
        Button pay = a.findViewById(R.id.btnPay);
        String before = PaymentBackend.lastRazorpayOrderId();
        pay.performClick();
        idle(200);
        assertEquals("This top-up would pass your daily deposit limit", toast());

        // The limit is raised so that only self-exclusion (24 × 30 = 720 hours) can refuse the
        // second click.
        SkillGameConfig.setDailyDepositLimit(a, 5000);
        SkillGameConfig.selfExcludeHours(a, 24 * 30);
        pay.performClick();
        idle(200);
        assertEquals("Deposits are paused while you are self-excluded", toast());
        assertTrue(pay.isEnabled());
        // An unchanged order id shows both refusals happen before any order is requested.
        assertEquals(before, PaymentBackend.lastRazorpayOrderId());
        assertEquals(100, coins(uid));
    }

    @Test
    public void razorpaySuccessWithoutPaymentIsNotCredited() throws Exception {
        String uid = account("Asha", "asha@example.com");
        AddCoinsActivity a = openAddCoins().get();
        Button pay = a.findViewById(R.id.btnPay);
        // The sheet reports a payment the backend never saw: verification refuses it.
        payInCheckout(a, "pay_forged", false);
        await(pay::isEnabled);
        assertEquals("Payment verification failed", toast());
        assertEquals("Pay ₹49", pay.getText().toString());
        assertEquals(100, coins(uid));
        assertTrue(rows(uid).isEmpty());
        // Counted at once without waiting, since none should ever be posted.
        assertEquals(0, notifications());
    }

    @Test
    public void belowMinimumIsRefusedBeforeAnyPayment() throws Exception {
        String uid = account("Asha", "asha@example.com");
        AddCoinsActivity a = openAddCoins().get();
        Button pay = a.findViewById(R.id.btnPay);
        ((EditText) a.findViewById(R.id.etCustomAmount)).setText("48");
        idle(100);
        String before = PaymentBackend.lastRazorpayOrderId();
        pay.performClick();
        // The real sleep gives any backend request time to arrive, so the unchanged order id
        // proves none was made.
        Thread.sleep(200);
        idle(200);
        assertEquals("Minimum top-up is ₹49", toast());
        assertTrue(pay.isEnabled());
        assertEquals("Pay ₹48", pay.getText().toString());
        assertEquals(before, PaymentBackend.lastRazorpayOrderId());
        assertEquals(100, coins(uid));
    }

    @Test
    public void googlePlayUnpaidThenProductBoughtIsCredited() throws Exception {
        String uid = account("Ravi", "ravi@example.com");
        // Registers the only product the billing test double can sell in this test.
        BillingClient.addProductForTests("coins_199", "₹199.00", "INR");
        AddCoinsActivity a = openAddCoins().get();
        a.findViewById(R.id.payGooglePlay).performClick();
        ((EditText) a.findViewById(R.id.etCustomAmount)).setText("150");
        idle(200);
        assertEquals("₹199.00", ((TextView) a.findViewById(R.id.tvGpbPrice)).getText().toString());
        Button pay = a.findViewById(R.id.btnPay);
        assertEquals("Pay via Google Play", pay.getText().toString());

        // Play answers cancelled unless the purchase is set to go through.
        pay.performClick();
        idle(500);
        assertEquals("Cancelled", toast());
        assertTrue(pay.isEnabled());
        assertEquals(100, coins(uid));

        // 150 buys the coins_199 product: its 199 coins and their pack bonus are credited.
        BillingClient.setNextPurchasePurchasedForTests(true);
        pay.performClick();
        await(a::isFinishing);
        assertEquals(100 + 199 + 20, coins(uid));
        // The note starts with the product id and its price, followed by further fields.
        assertTrue(rows(uid).toString(), rows(uid).get(0).startsWith("ADD 199 SUCCESS Google Play • coins_199 • ₹199.00 • "));
        assertEquals(1, notifications(1));
    }

    @Test
    public void billingHelperPurchaseFailsUnlessTheTestSetsIt() {
        // Only coins_499 exists, so the 1500 request below finds coins_999 missing.
        BillingClient.addProductForTests("coins_499", "₹499.00", "INR");
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        List<String> got = new ArrayList<>();
        BillingHelper.PurchaseCallback cb = new BillingHelper.PurchaseCallback() {
            @Override public void onSuccess(String token, String pid, long coins, String price) {
                got.add(pid + " " + coins + " " + price);
            }
            @Override public void onFailure(String reason) { got.add(reason); }
        };
        // First call without setNextPurchasePurchasedForTests: the purchase is cancelled.
        BillingHelper.get(a).launchPurchase(a, 300, cb);
        idle(100);
        BillingClient.setNextPurchasePurchasedForTests(true);
        BillingHelper.get(a).launchPurchase(a, 300, cb);
        idle(100);
        // 1500 maps to coins_999, which was never registered, so it fails as unavailable.
        BillingHelper.get(a).launchPurchase(a, 1500, cb);
        idle(100);
        // Results are collected in call order, which holds because each callback fires during the
        // idle after its call.
        assertEquals(List.of("Cancelled", "coins_499 499 ₹499.00", "Product unavailable: coins_999"), got);
    }

    @Test
    public void paypalUnapprovedThenApprovedIsCaptured() throws Exception {
        String uid = account("Asha", "asha@example.com");
        ActivityController<AddCoinsActivity> c = openAddCoins();
        AddCoinsActivity a = c.get();
        a.findViewById(R.id.payPaypal).performClick();
        idle(100);
        Button pay = a.findViewById(R.id.btnPay);
        // The ₹49 amount is shown converted to dollars on both the button and the price label.
        assertEquals("Pay with PayPal ≈ $0.59", pay.getText().toString());
        assertEquals("≈ $0.59", ((TextView) a.findViewById(R.id.tvPaypalPrice)).getText().toString());

        // Back from PayPal without approving: the capture is refused, nothing credited.
        pay.performClick();
        // Waits for the Activity to start the approval page as a VIEW intent.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent approval = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, approval.getAction());
        // The approval link carries the backend's PayPal order id as its token.
        assertTrue(approval.getDataString().endsWith("token=" + PaymentBackend.lastPaypalOrderId()));
        // Pausing and resuming stands for the return from the approval page, which is when capture
        // is tried.
        c.pause().resume();
        await(pay::isEnabled);
        // The backend refuses capture of an order that was not approved, and nothing is credited.
        assertEquals("PayPal payment payer_action_required", toast());
        assertEquals(100, coins(uid));

        // Approved there: captured and credited on return.
        pay.performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Discards the second approval intent so it does not linger in the started-activity queue.
        shadowOf(a).getNextStartedActivity();
        // Approved on the backend before the return, so the capture on resume succeeds.
        PaymentBackend.approvePaypalOrder(PaymentBackend.lastPaypalOrderId());
        c.pause().resume();
        await(a::isFinishing);
        // 100 plus 49, with no pack bonus for a 49 top-up.
        assertEquals(149, coins(uid));
        assertTrue(rows(uid).toString(), rows(uid).get(0).startsWith("ADD 49 SUCCESS PayPal • $0.59 • CAPTURE"));
        assertEquals(1, notifications(1));
    }
}
