/*
 * Lets the user withdraw coins through UPI, bank transfer or PayPal, and lists their recent
 * withdrawals. onCreate binds views, wires click and text handlers, selects UPI with no amount,
 * and attaches two Firebase listeners. The user-node listener fills realCoins and the
 * daily-withdrawn state. The transactions listener fills a five-row history list and raises
 * completion notifications. Chips, the custom field and the method rows set selectedAmount and
 * selectedMethod and re-render the breakdown. doWithdraw checks those values against the listener
 * state before calling FirebaseHelper.submitWithdrawRequest, and onDestroy removes both listeners.
 */
package com.telrorix.king.activitiys;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.adapters.TransactionAdapter;
import com.telrorix.king.models.Transaction;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.PushNotificationHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class WithdrawActivity extends AppCompatActivity {

    /**
     * Method keys: selectMethod stores one in selectedMethod, doWithdraw switches on it, and the
     * same string is passed to submitWithdrawRequest.
     */
    private static final String METHOD_UPI    = "UPI";
    private static final String METHOD_BANK   = "BANK";
    private static final String METHOD_PAYPAL = "PAYPAL";

    /**
     * Matches 2 to 256 letters, digits, dots, underscores or hyphens, then "@", then 2 to 64
     * letters; "ab.c@okbank" passes, while "a@bank" fails because only one character comes before
     * "@".
     */
    private static final Pattern UPI_PATTERN =
            Pattern.compile("^[a-zA-Z0-9._-]{2,256}@[a-zA-Z]{2,64}$");
    /**
     * Eleven characters: four capital letters, a literal zero, then six capitals or digits.
     * doWithdraw uppercases the input first, so a code typed in lowercase still matches.
     */
    private static final Pattern IFSC_PATTERN =
            Pattern.compile("^[A-Z]{4}0[A-Z0-9]{6}$");

    private TextView    tvCoinBalance, tvRupeeBalance, tvDollarBalance, tvDailyLeft;
    private LinearLayout methodUpi, methodBank, methodPaypal;
    private LinearLayout panelUpi, panelBank, panelPaypal;
    private EditText etUpiId;
    private EditText etBankHolder, etBankAccount, etBankIfsc, etBankBranch;
    private EditText etPaypalEmail;
    private TextView amt100, amt200, amt300, amt400, amt500, amt1000, amt2000;
    private EditText etCustomAmount;
    private TextView tvAmountSecondary, tvBreakRequested, tvBreakGst;
    private TextView tvReceiveAmount, tvReceiveAlt;
    private Button   btnWithdrawNow;

    private RecyclerView     rvWithdrawHistory;
    private TextView         tvWithdrawHistoryCount, tvWithdrawHistoryEmpty, tvWithdrawViewAll;
    private TransactionAdapter withdrawHistoryAdapter;
    /**
     * Backing list handed to the adapter once; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private final List<Transaction> withdrawHistoryData = new ArrayList<>();
    private Query         withdrawHistoryQuery;
    private ValueEventListener withdrawHistoryListener;

    /**
     * Holds every transaction key seen in any snapshot, plus "key|done" markers for entries
     * already notified; it is never cleared while the activity lives.
     */
    private final Set<String> seenWithdrawIds = new HashSet<>();
    /**
     * While true, completion notifications are suppressed, so entries that are already complete
     * when the screen opens raise nothing.
     */
    private boolean firstWithdrawHistorySnapshot = true;

    // Coin value as last read from Firebase
    private long realCoins           = 0L;
    /**
     * Target of the last balance animation, used as the start value of the next one.
     */
    private long shownReal           = 0L;
    /**
     * Holds the stored daily total only when its stored day equals todayKey() at read time;
     * otherwise it is 0.
     */
    private long todayWithdrawn      = 0L;
    private long lastWithdrawDay     = 0L;
    /**
     * Makes the first balance animation count up from 0 instead of from shownReal.
     */
    private boolean firstLoad        = true;

    private String selectedMethod = METHOD_UPI;
    /**
     * Set by a chip or by the custom field's watcher; 0 means nothing is chosen.
     */
    private long   selectedAmount = 0L;

    /**
     * Kept so onDestroy can detach it.
     */
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before wireListeners and selectMethod, which use the bound fields;
        // selectMethod and selectAmount also play the click sound at startup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        UiUtils.applyDarkSystemBars(this);

        bindViews();
        wireListeners();
        selectMethod(METHOD_UPI);
        selectAmount(0);
        animateEntrance();
        attachUserListener();
        attachWithdrawHistory();
    }

    private void bindViews() {
        tvCoinBalance    = findViewById(R.id.tvCoinBalance);
        tvRupeeBalance   = findViewById(R.id.tvRupeeBalance);
        tvDollarBalance  = findViewById(R.id.tvDollarBalance);
        tvDailyLeft      = findViewById(R.id.tvDailyLeft);

        // The bonus-info view is hidden if the layout contains it.
        TextView legacyBonus = findViewById(R.id.tvBonusInfo);
        if (legacyBonus != null) legacyBonus.setVisibility(View.GONE);

        methodUpi    = findViewById(R.id.methodUpi);
        methodBank   = findViewById(R.id.methodBank);
        methodPaypal = findViewById(R.id.methodPaypal);

        panelUpi    = findViewById(R.id.panelUpi);
        panelBank   = findViewById(R.id.panelBank);
        panelPaypal = findViewById(R.id.panelPaypal);

        etUpiId        = findViewById(R.id.etUpiId);
        etBankHolder   = findViewById(R.id.etBankHolder);
        etBankAccount  = findViewById(R.id.etBankAccount);
        etBankIfsc     = findViewById(R.id.etBankIfsc);
        etBankBranch   = findViewById(R.id.etBankBranch);
        etPaypalEmail  = findViewById(R.id.etPaypalEmail);

        amt100       = findViewById(R.id.amt100);
        amt200       = findViewById(R.id.amt200);
        amt300       = findViewById(R.id.amt300);
        amt400       = findViewById(R.id.amt400);
        amt500       = findViewById(R.id.amt500);
        amt1000      = findViewById(R.id.amt1000);
        amt2000      = findViewById(R.id.amt2000);
        etCustomAmount = findViewById(R.id.etCustomAmount);

        tvAmountSecondary = findViewById(R.id.tvAmountSecondary);
        tvBreakRequested  = findViewById(R.id.tvBreakRequested);
        tvBreakGst        = findViewById(R.id.tvBreakGst);
        tvReceiveAmount   = findViewById(R.id.tvReceiveAmount);
        tvReceiveAlt      = findViewById(R.id.tvReceiveAlt);
        btnWithdrawNow    = findViewById(R.id.btnWithdrawNow);

        rvWithdrawHistory      = findViewById(R.id.rvWithdrawHistory);
        tvWithdrawHistoryCount = findViewById(R.id.tvWithdrawHistoryCount);
        tvWithdrawHistoryEmpty = findViewById(R.id.tvWithdrawHistoryEmpty);
        tvWithdrawViewAll      = findViewById(R.id.tvWithdrawViewAll);

        // The adapter exists only when the list view is present; later code checks it for null
        // before notifying.
        if (rvWithdrawHistory != null) {
            rvWithdrawHistory.setLayoutManager(new LinearLayoutManager(this));
            rvWithdrawHistory.setNestedScrollingEnabled(false);
            withdrawHistoryAdapter = new TransactionAdapter(withdrawHistoryData);
            rvWithdrawHistory.setAdapter(withdrawHistoryAdapter);
        }
    }

    private void wireListeners() {
        View ivBack = findViewById(R.id.ivBack);
        // The back button plays the click sound, then closes the screen.
        ivBack.setOnClickListener(v -> { SoundManager.get(this).play("click"); finish(); });

        methodUpi.setOnClickListener(v -> selectMethod(METHOD_UPI));
        methodBank.setOnClickListener(v -> selectMethod(METHOD_BANK));
        methodPaypal.setOnClickListener(v -> selectMethod(METHOD_PAYPAL));

        amt100.setOnClickListener(v -> selectAmount(100));
        amt200.setOnClickListener(v -> selectAmount(200));
        amt300.setOnClickListener(v -> selectAmount(300));
        amt400.setOnClickListener(v -> selectAmount(400));
        amt500.setOnClickListener(v -> selectAmount(500));
        amt1000.setOnClickListener(v -> selectAmount(1000));
        amt2000.setOnClickListener(v -> selectAmount(2000));

        // Any text change, including setText from selectAmount, re-parses the field: "250" sets
        // selectedAmount to 250 with no chip highlighted, and empty or non-numeric text sets 0.
        etCustomAmount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                long v = parseLongSafe(s == null ? "" : s.toString());
                selectedAmount = v;
                updateAmountChipState(v);
                renderBreakdown();
            }
        });

        btnWithdrawNow.setOnClickListener(v -> doWithdraw());

        if (tvWithdrawViewAll != null) {
            tvWithdrawViewAll.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                startActivity(new Intent(this, TransactionsActivity.class));
            });
        }
    }

    /**
     * Highlights the chosen method row, shows only its input panel, then re-renders balances and
     * the breakdown, because the currency shown depends on the method.
     */
    private void selectMethod(String m) {
        SoundManager.get(this).play("click");
        selectedMethod = m;

        styleMethod(methodUpi,    METHOD_UPI.equals(m));
        styleMethod(methodBank,   METHOD_BANK.equals(m));
        styleMethod(methodPaypal, METHOD_PAYPAL.equals(m));

        panelUpi.setVisibility(METHOD_UPI.equals(m)      ? View.VISIBLE : View.GONE);
        panelBank.setVisibility(METHOD_BANK.equals(m)    ? View.VISIBLE : View.GONE);
        panelPaypal.setVisibility(METHOD_PAYPAL.equals(m) ? View.VISIBLE : View.GONE);

        // The dollar balance is hidden for UPI and shown for bank and PayPal.
        if (tvDollarBalance != null) tvDollarBalance.setVisibility(METHOD_UPI.equals(m) ? View.GONE : View.VISIBLE);

        renderBalances();
        renderBreakdown();
    }

    /**
     * setSelected lets a state-based background show the choice; the chosen row grows to 1.04 over
     * 110 ms, then returns over 140 ms.
     */
    private void styleMethod(View v, boolean selected) {
        if (v == null) return;
        v.setSelected(selected);
        if (selected) {
            v.animate().scaleX(1.04f).scaleY(1.04f).setDuration(110)
                    .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                    .start();
        }
    }

    private void selectAmount(long amt) {
        SoundManager.get(this).play("click");
        // An amount of 0 (used at startup) leaves the custom field untouched.
        selectedAmount = amt;
        if (amt > 0) {
            etCustomAmount.removeTextChangedListener(null);
            // Setting the text fires the TextWatcher, which parses the same value back and renders
            // a second time.
            etCustomAmount.setText(String.valueOf(amt));
            etCustomAmount.setSelection(etCustomAmount.getText().length());
        }
        updateAmountChipState(amt);
        renderBreakdown();
    }

    /**
     * Highlights only the chip whose value equals amt; a custom value such as 250 leaves every
     * chip plain.
     */
    private void updateAmountChipState(long amt) {
        styleAmount(amt100,  amt == 100);
        styleAmount(amt200,  amt == 200);
        styleAmount(amt300,  amt == 300);
        styleAmount(amt400,  amt == 400);
        styleAmount(amt500,  amt == 500);
        styleAmount(amt1000, amt == 1000);
        styleAmount(amt2000, amt == 2000);
    }

    private void styleAmount(TextView v, boolean selected) {
        if (v == null) return;
        // Unselected chips get the pill background back, so one highlight never lingers after
        // another is chosen.
        v.setBackgroundResource(selected ? R.drawable.bg_modern_amount_selected : R.drawable.bg_modern_amount_pill);
        if (selected) {
            v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120)
                    .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                    .start();
        }
    }

    /**
     * Writes balances without animation: the rupee figure equals the coin count, and dollars are
     * coins × 0.012, so 1,500 coins show "$ 18.00".
     */
    private void renderBalances() {
        tvCoinBalance.setText(formatNumber(realCoins));
        tvRupeeBalance.setText("₹ " + formatNumber(realCoins));
        if (tvDollarBalance != null)
            tvDollarBalance.setText(String.format(Locale.getDefault(), "$ %.2f", realCoins * 0.012));

        if (tvDailyLeft != null) {
            // The daily limit is 2000 minus today's withdrawn total, floored at 0; after 1,700
            // withdrawn it shows ₹300 left.
            long left = Math.max(0, 2000 - todayWithdrawn);
            tvDailyLeft.setText("📅 Daily limit: ₹2000 — left today: ₹" + left);
        }

        if (tvAmountSecondary != null) tvAmountSecondary.setText(formatNumber(selectedAmount) + " Coins");
    }

    /**
     * Takes 15% GST off the requested amount, rounding half up: 250 gives 37.5, which rounds to
     * 38, leaving 212 to receive; a negative parsed amount is clamped to 0 first.
     */
    private void renderBreakdown() {
        long requested = Math.max(0, selectedAmount);
        long gst = Math.round(requested * 0.15);
        long receive = Math.max(0, requested - gst);

        if (tvBreakRequested != null) tvBreakRequested.setText("₹" + formatNumber(requested));
        if (tvBreakGst != null)       tvBreakGst.setText("- ₹" + formatNumber(gst));

        // PayPal shows the net amount in dollars (212 × 0.012 = $2.54) with rupees beneath it.
        // Bank shows rupees with a USD line, and UPI shows rupees alone.
        if (METHOD_PAYPAL.equals(selectedMethod)) {
            tvReceiveAmount.setText(String.format(Locale.getDefault(), "$%.2f", receive * 0.012));
            if (tvReceiveAlt != null) { tvReceiveAlt.setVisibility(View.VISIBLE); tvReceiveAlt.setText("≈ ₹" + formatNumber(receive)); }
        } else if (METHOD_BANK.equals(selectedMethod)) {
            tvReceiveAmount.setText("₹" + formatNumber(receive));
            if (tvReceiveAlt != null) {
                tvReceiveAlt.setVisibility(View.VISIBLE);
                tvReceiveAlt.setText(String.format(Locale.getDefault(), "≈ $%.2f USD", receive * 0.012));
            }
        } else {
            tvReceiveAmount.setText("₹" + formatNumber(receive));
            if (tvReceiveAlt != null) tvReceiveAlt.setVisibility(View.GONE);
        }

        if (tvAmountSecondary != null) tvAmountSecondary.setText(formatNumber(requested) + " Coins");
    }

    /**
     * Without a uid no listener is attached, so the balances stay at 0.
     */
    private void attachUserListener() {
        if (FirebaseHelper.uid() == null) return;
        userListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                Long coins       = snap.child("coins").getValue(Long.class);
                Long todayAmt    = snap.child("todayWithdrawnAmount").getValue(Long.class);
                Long lastDay     = snap.child("lastWithdrawDay").getValue(Long.class);
                long today       = todayKey();
                long fetchedReal = coins       == null ? 0 : coins;
                long fetchedDay  = lastDay     == null ? 0 : lastDay;
                // A stored daily total counts only when its day key is today's; a total from an
                // earlier day reads as 0, which resets the limit at local midnight.
                long fetchedAmt  = (fetchedDay == today && todayAmt != null) ? todayAmt : 0L;

                realCoins        = fetchedReal;
                lastWithdrawDay  = fetchedDay;
                todayWithdrawn   = fetchedAmt;

                // The animation starts from the old shown value; renderBalances then refreshes the
                // daily-limit text and the amount label.
                animateRealCoinTo(realCoins);
                renderBalances();
            }
            @Override public void onCancelled(DatabaseError error) {}
        };
        FirebaseHelper.currentUser().addValueEventListener(userListener);
    }

    /**
     * Counts the displayed balance up from the last shown value (or from 0 on first load) to target.
     */
    private void animateRealCoinTo(long target) {
        long start = firstLoad ? 0 : shownReal;
        firstLoad  = false;

        // ValueAnimator.ofInt needs ints, so values above Integer.MAX_VALUE are capped there.
        ValueAnimator animator = ValueAnimator.ofInt(
                (int) Math.min(start,  Integer.MAX_VALUE),
                (int) Math.min(target, Integer.MAX_VALUE));
        // Counting from 0, either on first load or from a zero balance, takes 850 ms; other
        // changes take 500 ms.
        animator.setDuration(start == 0 ? 850 : 500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            int val = (Integer) animation.getAnimatedValue();
            tvCoinBalance.setText(formatNumber(val));
            tvRupeeBalance.setText("₹ " + formatNumber(val));
            if (tvDollarBalance != null)
                tvDollarBalance.setText(String.format(Locale.getDefault(), "$ %.2f", val * 0.012));
        });
        animator.start();
        // Recorded at start rather than at the end, so an update that arrives mid-animation starts
        // from this target.
        shownReal = target;
    }

    private void attachWithdrawHistory() {
        if (FirebaseHelper.uid() == null) return;
        // Reads all of the user's transactions in ascending "date" order; withdrawals are picked
        // out in the loop.
        withdrawHistoryQuery = FirebaseHelper.currentUser().child("transactions").orderByChild("date");
        withdrawHistoryListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                List<Transaction> latest = new ArrayList<>();
                Set<String> currentIds = new HashSet<>();

                for (DataSnapshot ds : snap.getChildren()) {
                    Transaction t = ds.getValue(Transaction.class);
                    // Only entries whose type is "WITHDRAW", in any case, are kept; each gets its
                    // database key as txnId.
                    if (t == null || !"WITHDRAW".equalsIgnoreCase(t.type)) continue;
                    t.txnId = ds.getKey();
                    latest.add(t);

                    String id = ds.getKey();
                    if (id != null) currentIds.add(id);

                    // Status is compared in upper case, and SUCCESS, COMPLETED or COMPLETE count
                    // as done.
                    String status = t.status == null ? "" : t.status.toUpperCase(Locale.ROOT);
                    boolean done  = "SUCCESS".equals(status) || "COMPLETED".equals(status) || "COMPLETE".equals(status);

                    // Notify only for requests seen earlier that became complete since; "|done" marks them as notified
                    if (id != null && done && !firstWithdrawHistorySnapshot
                            && !seenWithdrawIds.contains(id + "|done")
                            && seenWithdrawIds.contains(id)) {
                        seenWithdrawIds.add(id + "|done");
                        String dest = extractDest(t.note);
                        PushNotificationHelper.showWithdrawComplete(WithdrawActivity.this, t.amount, dest);
                    }
                }
                // Keys join the seen set only after the loop, so an entry that first appears
                // already complete never notifies. Trace: snapshot one has A pending and A is
                // added; in snapshot two A is SUCCESS, so it notifies and "A|done" is added; in
                // snapshot three A is skipped.
                seenWithdrawIds.addAll(currentIds);

                // Reversing makes the newest entries first; only the first five are copied into
                // the adapter list.
                Collections.reverse(latest);
                List<Transaction> head = latest.size() > 5 ? latest.subList(0, 5) : latest;
                withdrawHistoryData.clear();
                withdrawHistoryData.addAll(head);
                if (withdrawHistoryAdapter != null) withdrawHistoryAdapter.notifyDataSetChanged();
                // The count and the "view all" link use the full withdrawal total, and the link
                // appears only when there are more than five.
                if (tvWithdrawHistoryCount != null) tvWithdrawHistoryCount.setText(String.valueOf(latest.size()));
                if (tvWithdrawHistoryEmpty != null) tvWithdrawHistoryEmpty.setVisibility(latest.isEmpty() ? View.VISIBLE : View.GONE);
                if (tvWithdrawViewAll != null) tvWithdrawViewAll.setVisibility(latest.size() > 5 ? View.VISIBLE : View.GONE);
                if (rvWithdrawHistory != null) rvWithdrawHistory.setVisibility(latest.isEmpty() ? View.GONE : View.VISIBLE);
                // Cleared only after a full snapshot is processed, so notifications start from the
                // second snapshot.
                firstWithdrawHistorySnapshot = false;
            }
            @Override public void onCancelled(DatabaseError error) {}
        };
        withdrawHistoryQuery.addValueEventListener(withdrawHistoryListener);
    }

    /**
     * Returns the text after the first "to " (in any case), trimmed, or the whole note if none is
     * found. The summary doWithdraw writes, "₹500 (GST -₹75, Net ₹425) to name@bank", yields
     * "name@bank".
     */
    private static String extractDest(String note) {
        if (TextUtils.isEmpty(note)) return "";
        int idx = note.toLowerCase(Locale.ROOT).indexOf("to ");
        return idx >= 0 ? note.substring(idx + 3).trim() : note;
    }

    /**
     * Runs checks in a fixed order: amount chosen, at least 100, at most 2000, daily total, coin
     * balance, then method fields. The first failure shows a toast and returns, and shakes the
     * field except on the balance check.
     */
    private void doWithdraw() {
        SoundManager.get(this).play("click");

        long amount = selectedAmount;
        if (amount <= 0) { SoundHelper.errorToast(this, "Please choose or enter an amount"); shake(etCustomAmount); return; }
        if (amount < 100) { SoundHelper.errorToast(this, "Minimum withdraw is ₹100"); shake(etCustomAmount); return; }
        if (amount > 2000) { SoundHelper.errorToast(this, "Maximum per request is ₹2000"); shake(etCustomAmount); return; }

        long today = todayKey();
        // Compares against the current todayKey, since the day may have changed since the last
        // snapshot. With 1,800 already withdrawn, a 300 request makes 2,100, which is over the
        // limit, so the toast says ₹200 is left.
        long alreadyToday = (lastWithdrawDay == today) ? todayWithdrawn : 0;
        if (alreadyToday + amount > 2000) {
            long left = Math.max(0, 2000 - alreadyToday);
            SoundHelper.errorToast(this, "Daily limit ₹2000 — only ₹" + left + " left today");
            shake(etCustomAmount);
            return;
        }
        // Coins are compared one-for-one with the rupee amount.
        if (realCoins < amount) {
            SoundHelper.errorToast(this, "Not enough coins. You have ₹" + realCoins + " — add money to withdraw more.");
            return;
        }

        Map<String, Object> details = new HashMap<>();
        String displayDest;

        switch (selectedMethod) {
            case METHOD_UPI: {
                String upi = textOf(etUpiId);
                if (TextUtils.isEmpty(upi)) { SoundHelper.errorToast(this, "Enter your UPI ID"); shake(etUpiId); return; }
                if (!UPI_PATTERN.matcher(upi).matches()) { SoundHelper.errorToast(this, "Invalid UPI ID — format must be name@bank"); shake(etUpiId); return; }
                details.put("upiId", upi);
                displayDest = upi;
                break;
            }
            case METHOD_BANK: {
                String holder = textOf(etBankHolder);
                String acct   = textOf(etBankAccount);
                String ifsc   = textOf(etBankIfsc).toUpperCase(Locale.ROOT);
                String branch = textOf(etBankBranch);
                // The holder name and branch need at least 3 characters; the account number must
                // be between 8 and 20 characters long.
                if (TextUtils.isEmpty(holder) || holder.length() < 3) { SoundHelper.errorToast(this, "Enter account holder's full name"); shake(etBankHolder); return; }
                if (TextUtils.isEmpty(acct) || acct.length() < 8 || acct.length() > 20) { SoundHelper.errorToast(this, "Account number must be 8–20 digits"); shake(etBankAccount); return; }
                if (TextUtils.isEmpty(ifsc) || !IFSC_PATTERN.matcher(ifsc).matches()) { SoundHelper.errorToast(this, "Invalid IFSC code (e.g. SBIN0001234)"); shake(etBankIfsc); return; }
                if (TextUtils.isEmpty(branch) || branch.length() < 3) { SoundHelper.errorToast(this, "Enter your bank name & branch"); shake(etBankBranch); return; }
                details.put("holderName", holder);
                details.put("accountNumber", acct);
                details.put("ifsc", ifsc);
                details.put("bankBranch", branch);
                // Masks all but the last four characters: "12345678" becomes "Bank A/C ****5678".
                displayDest = "Bank A/C ****" + acct.substring(Math.max(0, acct.length() - 4));
                break;
            }
            case METHOD_PAYPAL: {
                String email = textOf(etPaypalEmail);
                // Checks the email with Android's built-in address pattern.
                if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) { SoundHelper.errorToast(this, "Enter a valid PayPal email"); shake(etPaypalEmail); return; }
                details.put("paypalEmail", email);
                displayDest = email;
                break;
            }
            default:
                SoundHelper.errorToast(this, "Please select a payment method");
                return;
        }

        // Uses the same 15% rounding as renderBreakdown, so the stored cut and net amount match
        // what was displayed.
        long gst     = Math.round(amount * 0.15);
        long receive = Math.max(0, amount - gst);

        // Disabling the button stops repeat submissions while the request runs; it is re-enabled
        // only on failure, because success closes the screen.
        btnWithdrawNow.setEnabled(false);
        btnWithdrawNow.setText("Submitting…");
        details.put("displayDest", displayDest);
        details.put("gstCut", gst);
        details.put("receiveAmount", receive);

        FirebaseHelper.submitWithdrawRequest(amount, selectedMethod, details,
                (ok, realBal, todayTotal, reqId, msg) -> {
                    if (!ok) {
                        btnWithdrawNow.setEnabled(true);
                        btnWithdrawNow.setText("Submit Withdraw Request");
                        SoundHelper.errorToast(this, msg == null ? "Withdraw failed" : msg);
                        return;
                    }

                    // The summary ends with "to " plus the destination, which extractDest later
                    // recovers for the completion notification.
                    String summary = "₹" + amount + " (GST -₹" + gst + ", Net ₹" + receive + ") to " + displayDest;
                    Transaction txn = new Transaction("WITHDRAW", amount, "PENDING", summary);
                    txn.txnId = reqId;
                    // Writes a PENDING withdrawal under a new push key; when it later turns
                    // complete, the history listener notifies for it.
                    FirebaseHelper.currentUser().child("transactions").push().setValue(txn);

                    PushNotificationHelper.showWithdrawPending(WithdrawActivity.this, amount, displayDest);
                    SoundHelper.cancelToast(WithdrawActivity.this, "Withdraw request submitted — admin will complete shortly");

                    // Closes the screen 700 ms later through the button's message queue.
                    WithdrawActivity.this.btnWithdrawNow.postDelayed(() -> WithdrawActivity.this.finish(), 700);
                });
    }

    // Day key in the form year * 1000 + day of year
    private static long todayKey() {
        // Uses the device's default time zone, so day 45 of year Y gives Y × 1000 + 45, and the
        // key changes at local midnight.
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Trims before parsing; null, empty, non-numeric or overflowing text returns 0, so " 300 "
     * gives 300 and "1e3" gives 0.
     */
    private static long parseLongSafe(String s) {
        if (TextUtils.isEmpty(s)) return 0;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * Returns trimmed text, or an empty string when the view or its text is null.
     */
    private String textOf(EditText e) { return e == null || e.getText() == null ? "" : e.getText().toString().trim(); }
    /**
     * Groups digits by the default locale, so 12345 becomes "12,345" in English locales.
     */
    private String formatNumber(long n) { return String.format(Locale.getDefault(), "%,d", n); }

    /**
     * Three 80 ms steps move the view 12 px left, then 12 px right, then back to 0.
     */
    private void shake(View v) {
        if (v == null) return;
        v.animate().translationX(-12f).setDuration(80)
                .withEndAction(() -> v.animate().translationX(12f).setDuration(80)
                        .withEndAction(() -> v.animate().translationX(0f).setDuration(80).start())
                        .start())
                .start();
    }

    /**
     * Fades and slides in the hero card, method row, button and history section, at delays of 0,
     * 120, 300 and 380 ms; absent views are skipped.
     */
    private void animateEntrance() {
        View hero = findViewById(R.id.cardWithdrawHero);
        View methods = findViewById(R.id.rowMethods);
        View history = findViewById(R.id.sectionWithdrawHistory);
        if (hero != null) { hero.setAlpha(0f); hero.setTranslationY(28f); hero.animate().alpha(1f).translationY(0f).setDuration(420).start(); }
        if (methods != null) { methods.setAlpha(0f); methods.setTranslationY(22f); methods.animate().alpha(1f).translationY(0f).setStartDelay(120).setDuration(360).start(); }
        if (btnWithdrawNow != null) { btnWithdrawNow.setAlpha(0f); btnWithdrawNow.setTranslationY(22f); btnWithdrawNow.animate().alpha(1f).translationY(0f).setStartDelay(300).setDuration(360).start(); }
        if (history != null) { history.setAlpha(0f); history.setTranslationY(28f); history.animate().alpha(1f).translationY(0f).setStartDelay(380).setDuration(380).start(); }
    }

    @Override protected void onDestroy() {
        // The guards mirror the attach conditions, so nothing is removed if a listener was never
        // attached.
        if (userListener != null && FirebaseHelper.uid() != null)
            FirebaseHelper.currentUser().removeEventListener(userListener);
        if (withdrawHistoryQuery != null && withdrawHistoryListener != null)
            withdrawHistoryQuery.removeEventListener(withdrawHistoryListener);
        super.onDestroy();
    }
}
