/*
 * Deposit screen where the player picks a coin amount and a payment gateway, pays, and is
 * credited. Preset rows, preset chips and the free-text field all write the shared
 * `selectedAmount`. The payment cards write `selectedPaymentMethod`. Each change re-renders the
 * hero card, the Pay label and the two price tags. `doPay` checks the deposit rules, then hands
 * off to the Razorpay, Google Play or PayPal helper. Every success callback ends in
 * `creditCoinsRealTime`, which books the top-up, adds any pack bonus and closes the screen. A
 * Realtime Database listener fills the recent-deposit list; it is attached in `onCreate` and
 * removed in `onDestroy`.
 */
package com.telrorix.king.activitiys;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.telrorix.king.utils.RazorpayHelper;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AddCoinsActivity — Add Chips / Coins deposit screen.
 *
 * <p><b>Payment routing:</b></p>
 * <ul>
 *   <li>{@code "RAZORPAY"} (default) — Razorpay checkout (INR).</li>
 *   <li>{@code "GPB"}                — Google Play in-app purchase.</li>
 *   <li>{@code "PAYPAL"}             — PayPal checkout.</li>
 * </ul>
 *
 * <p><b>Deposit history:</b></p>
 * Listens to the current user's {@code transactions} ordered by date, shows the
 * last 5 deposits inline plus a link to {@link TransactionsActivity} for the full list.
 */
public class AddCoinsActivity extends AppCompatActivity implements PaymentResultWithDataListener {

    /**
     * Hero card labels, rewritten on every tick of the count-up animation in `animateHero`.
     */
    private TextView     tvHeroCoins, tvHeroRupee;
    private TextView     tvCustomCoins, tvHeroBonus;
    private EditText     etCustomAmount;
    private Button       btnPay;

    // Quick-amount rows
    private LinearLayout row50, row100, row500, row1000, row2000;
    /**
     * Preset chips mirror the five detail rows and select the same amounts (49, 199, 299, 499,
     * 999), so a row and a chip light up together for the same value.
     */
    private TextView     preset50, preset100, preset500, preset1000, preset2000;

    // Payment-method cards
    private LinearLayout payRazorpay, payGooglePlay, payPaypal;
    /**
     * Price tags under the Google Play and PayPal cards, refreshed whenever the amount or payment
     * method changes.
     */
    private TextView     tvGpbPrice, tvPaypalPrice;

    // Deposit history (Realtime Database — generic transactions)
    private RecyclerView rvDepositHistory;
    /**
     * History views are optional lookups; every use below null-checks them, so the section can be
     * absent from the layout.
     */
    private TextView     tvDepositHistoryCount, tvDepositHistoryEmpty, tvDepositViewAll;
    /**
     * Kept as fields so `onDestroy` can detach the exact listener that was registered on this
     * query.
     */
    private Query        depositHistoryQuery;
    private ValueEventListener depositHistoryListener;
    private TransactionAdapter depositHistoryAdapter;
    /**
     * Backing list for the history adapter; the listener clears and refills it, then calls
     * `notifyDataSetChanged`.
     */
    private final List<Transaction> depositHistoryData = new ArrayList<>();

    /**
     * `selectedAmount` is the amount that is charged and credited; `displayedAmount` is where the
     * next hero count-up starts. Both begin at 49, matching the default `select(49)` and the
     * minimum enforced in `doPay`.
     */
    private long   selectedAmount   = 49;
    private long   displayedAmount  = 49;

    /**
     * Compared only against the `PM_*` constants; any value other than GPB or PAYPAL is treated as
     * Razorpay when labelling and paying.
     */
    private String selectedPaymentMethod = "RAZORPAY";
    private static final String PM_RAZORPAY = "RAZORPAY";
    private static final String PM_GPB      = "GPB";
    private static final String PM_PAYPAL   = "PAYPAL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound and listeners wired before the defaults run, because `select` and
        // `selectPayment` write into those views and fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_coins);
        UiUtils.applyDarkSystemBars(this);

        tvHeroCoins        = findViewById(R.id.tvHeroCoins);
        tvHeroRupee        = findViewById(R.id.tvHeroRupee);
        tvHeroBonus        = findViewById(R.id.tvHeroBonus);
        tvCustomCoins      = findViewById(R.id.tvCustomCoins);
        etCustomAmount     = findViewById(R.id.etCustomAmount);
        btnPay             = findViewById(R.id.btnPay);

        row50              = findViewById(R.id.row50Coins);
        row100             = findViewById(R.id.row100Coins);
        row500             = findViewById(R.id.row500Coins);
        row1000            = findViewById(R.id.row1000Coins);
        row2000            = findViewById(R.id.row2000Coins);

        preset50           = findViewById(R.id.preset50);
        preset100          = findViewById(R.id.preset100);
        preset500          = findViewById(R.id.preset500);
        preset1000         = findViewById(R.id.preset1000);
        preset2000         = findViewById(R.id.preset2000);

        payRazorpay        = findViewById(R.id.payRazorpay);
        payGooglePlay      = findViewById(R.id.payGooglePlay);
        payPaypal          = findViewById(R.id.payPaypal);
        tvGpbPrice         = findViewById(R.id.tvGpbPrice);
        tvPaypalPrice      = findViewById(R.id.tvPaypalPrice);
        rvDepositHistory      = findViewById(R.id.rvDepositHistory);
        tvDepositHistoryCount = findViewById(R.id.tvDepositHistoryCount);
        tvDepositHistoryEmpty = findViewById(R.id.tvDepositHistoryEmpty);
        tvDepositViewAll      = findViewById(R.id.tvDepositViewAll);
        // The history list is set up only when its view exists; `attachDepositHistory` makes the
        // same check and skips the database listener otherwise.
        if (rvDepositHistory != null) {
            rvDepositHistory.setLayoutManager(new LinearLayoutManager(this));
            rvDepositHistory.setNestedScrollingEnabled(false);
            depositHistoryAdapter = new TransactionAdapter(depositHistoryData);
            rvDepositHistory.setAdapter(depositHistoryAdapter);
        }

        // Back arrow plays the cancel sound and closes the screen; no payment state is kept.
        findViewById(R.id.ivBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            finish();
        });

        // ── Detail-row clicks ────────────────────────────────────────────────
        if (row50   != null) row50.setOnClickListener(v -> select(49));
        // Row names carry round numbers, but the amounts passed to `select` are the ones checked
        // in `updateAmountChipState`; for example, `row100` selects 199.
        if (row100  != null) row100.setOnClickListener(v -> select(199));
        if (row500  != null) row500.setOnClickListener(v -> select(299));
        if (row1000 != null) row1000.setOnClickListener(v -> select(499));
        if (row2000 != null) row2000.setOnClickListener(v -> select(999));

        // ── Preset-chip clicks ───────────────────────────────────────────────
        if (preset50   != null) preset50.setOnClickListener(v -> select(49));
        // Chips pass the same values as the rows above, so either control highlights both.
        if (preset100  != null) preset100.setOnClickListener(v -> select(199));
        if (preset500  != null) preset500.setOnClickListener(v -> select(299));
        if (preset1000 != null) preset1000.setOnClickListener(v -> select(499));
        if (preset2000 != null) preset2000.setOnClickListener(v -> select(999));

        // ── Custom amount input ──────────────────────────────────────────────
        etCustomAmount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c)   {}
            // Only a positive parse updates the selection; clearing the field or typing text
            // leaves the previous `selectedAmount` in place. For example, typing 150 sets the
            // amount to 150 and highlights no preset, since 150 matches none. This path does not
            // go through `select`, so no click sound plays while typing.
            @Override public void afterTextChanged(Editable s) {
                String raw   = s == null ? "" : s.toString();
                long   value = parseLongSafe(raw);
                if (value > 0) {
                    selectedAmount = value;
                    updateAmountChipState(value);
                    if (tvCustomCoins != null) {
                        // The label shows the pack bonus when `bonusCoinsFor` returns more than
                        // zero; otherwise it shows the plain coin count.
                        long bonus = com.telrorix.king.utils.Constants.bonusCoinsFor(value);
                        tvCustomCoins.setText(bonus > 0
                            ? formatNumber(value) + " + " + bonus + " 🎁"
                            : formatNumber(value) + " Coins");
                    }
                    refreshPayButtonLabel();
                    animateHero(value);
                    refreshGpbPriceTag();
                    refreshPaypalPriceTag();
                }
            }
        });

        // ── Payment-method cards ─────────────────────────────────────────────
        if (payRazorpay   != null) payRazorpay.setSoundEffectsEnabled(false);
        // Card click sounds are silenced because `selectPayment` plays its own click.
        if (payGooglePlay != null) payGooglePlay.setSoundEffectsEnabled(false);
        if (payPaypal     != null) payPaypal.setSoundEffectsEnabled(false);
        // The Razorpay and Google Play cards are used without a null check here, so the layout
        // must contain them.
        payRazorpay.setOnClickListener(v   -> selectPayment(PM_RAZORPAY));
        payGooglePlay.setOnClickListener(v -> selectPayment(PM_GPB));
        if (payPaypal != null) payPaypal.setOnClickListener(v -> selectPayment(PM_PAYPAL));

        // All gateway routing and validation happens in `doPay`; the button only forwards the tap.
        btnPay.setOnClickListener(v -> doPay());

        // Activity link → transactions screen
        if (tvDepositViewAll != null) {
            tvDepositViewAll.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                startActivity(new Intent(this, TransactionsActivity.class));
            });
        }

        // ── Defaults ─────────────────────────────────────────────────────────
        select(49);
        // `select(49)` has already run, so `selectPayment` relabels the hero and Pay button for
        // Razorpay against that amount.
        selectPayment(PM_RAZORPAY);
        animateEntrance();
        attachDepositHistory();
        refreshGpbPriceTag();

        // Preloads the Razorpay checkout. Any `Throwable` is swallowed so a preload failure cannot
        // stop the screen from opening.
        try { Checkout.preload(getApplicationContext()); } catch (Throwable ignored) {}
    }

    /** Staggered fade+slide entrance for the screen sections. */
    private void animateEntrance() {
        final View hero = findViewById(R.id.cardAddHero);
        final View payments = findViewById(R.id.rowPayments);
        if (hero != null) {
            hero.setAlpha(0f);
            hero.setTranslationY(28f);
            hero.animate().alpha(1f).translationY(0f).setDuration(420).start();
        }
        // Staggered start: row i starts after 120 + 60·i ms, which is 120, 180, 240, 300 and 360
        // ms. The payment row follows at 440 ms and the history section at 520 ms.
        final View[] rows = { row50, row100, row500, row1000, row2000 };
        for (int i = 0; i < rows.length; i++) {
            final View row = rows[i];
            if (row == null) continue;
            row.setAlpha(0f);
            row.setTranslationY(22f);
            row.animate().alpha(1f).translationY(0f)
                .setStartDelay(120L + i * 60L).setDuration(360).start();
        }
        if (payments != null) {
            payments.setAlpha(0f);
            payments.setTranslationY(22f);
            payments.animate().alpha(1f).translationY(0f)
                .setStartDelay(440L).setDuration(360).start();
        }
        final View history = findViewById(R.id.sectionDepositHistory);
        if (history != null) {
            history.setAlpha(0f);
            history.setTranslationY(28f);
            history.animate().alpha(1f).translationY(0f)
                .setStartDelay(520L).setDuration(380).start();
        }
    }

    /**
     * Attaches a live listener to the user's `transactions` node and keeps only entries whose type
     * is "ADD". The list shows the newest five, while the count reflects all deposits. Without a
     * signed-in uid or a list view, nothing is attached and both fields stay null.
     */
    private void attachDepositHistory() {
        if (rvDepositHistory == null) return;
        String uid = FirebaseHelper.uid();
        if (uid == null) return;
        // Read the generic transactions ledger and filter to ADD entries.
        depositHistoryQuery = FirebaseHelper.currentUser().child("transactions").orderByChild("date");
        depositHistoryListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                List<Transaction> latest = new ArrayList<>();
                for (DataSnapshot ds : snap.getChildren()) {
                    Transaction t = ds.getValue(Transaction.class);
                    if (t == null) continue;
                    // Only surface "coins added" entries on this screen.
                    if (!"ADD".equalsIgnoreCase(t.type)) continue;
                    // The record key is copied into `txnId` because it is not part of the stored
                    // value.
                    t.txnId = ds.getKey();
                    latest.add(t);
                }
                Collections.reverse(latest);
                // `subList` is only a view of `latest`; `addAll` copies those entries into the
                // adapter's list, so `latest` can be discarded afterward. For example, with 8
                // deposits the list shows 5, the count shows 8, and the "view all" link is
                // visible.
                List<Transaction> head = latest.size() > 5 ? latest.subList(0, 5) : latest;
                depositHistoryData.clear();
                depositHistoryData.addAll(head);
                if (depositHistoryAdapter != null) depositHistoryAdapter.notifyDataSetChanged();

                if (tvDepositHistoryCount != null) {
                    tvDepositHistoryCount.setText(String.valueOf(latest.size()));
                }
                if (tvDepositHistoryEmpty != null) {
                    // With no deposits, the empty label replaces the list; the link is hidden
                    // because 0 is not above 5.
                    tvDepositHistoryEmpty.setVisibility(latest.isEmpty() ? View.VISIBLE : View.GONE);
                }
                if (tvDepositViewAll != null) {
                    // Only show "Activity" link when there are more deposits than the 5 we render inline.
                    tvDepositViewAll.setVisibility(latest.size() > 5 ? View.VISIBLE : View.GONE);
                }
                if (rvDepositHistory != null) {
                    rvDepositHistory.setVisibility(latest.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
            // Errors are ignored, so the section keeps whatever it last showed.
            @Override public void onCancelled(DatabaseError error) { /* silent */ }
        };
        // `addValueEventListener` delivers the current data and then re-runs `onDataChange` on
        // every change until it is removed in `onDestroy`.
        depositHistoryQuery.addValueEventListener(depositHistoryListener);
    }

    // ── Amount selection ────────────────────────────────────────────────────

    private void select(long amt) {
        // Shared by rows, chips and the initial default. It updates the amount, highlights, hero,
        // custom field, labels and price tags in one pass.
        SoundManager.get(this).play("click");
        selectedAmount = amt;
        updateAmountChipState(amt);
        animateHero(amt);
        // The field is rewritten only when it holds a different number. The rewrite fires the text
        // watcher, which repeats the label updates but does not call back into `select`.
        if (etCustomAmount != null
                && parseLongSafe(etCustomAmount.getText().toString()) != amt) {
            etCustomAmount.setText(String.valueOf(amt));
            // Moves the cursor to the end so further typing appends to the new value.
            etCustomAmount.setSelection(etCustomAmount.getText().length());
        }
        if (tvCustomCoins != null) {
            long bonus = com.telrorix.king.utils.Constants.bonusCoinsFor(amt);
            tvCustomCoins.setText(bonus > 0
                ? formatNumber(amt) + " + " + bonus + " 🎁"
                : formatNumber(amt) + " Coins");
        }
        refreshPayButtonLabel();
        refreshGpbPriceTag();
        refreshPaypalPriceTag();
    }

    /**
     * Counts the hero number from the last shown value up to `amt` over 450 ms. The amount is cast
     * to `int`, which assumes it fits in that range.
     */
    private void animateHero(long amt) {
        // Animate the coin number change for a "weighty" feel.
        ValueAnimator anim = ValueAnimator.ofInt((int) displayedAmount, (int) amt);
        anim.setDuration(450);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> {
            int v = (int) a.getAnimatedValue();
            if (tvHeroCoins != null) tvHeroCoins.setText(formatNumber(v));
            if (tvHeroRupee != null) {
                // For the Google Play method the secondary label shows `v × 0.012` in dollars (499
                // gives "≈ $5.99"); for other methods it repeats the coin count with a rupee sign.
                tvHeroRupee.setText(PM_GPB.equals(selectedPaymentMethod)
                    ? String.format(java.util.Locale.getDefault(), "≈ $%.2f", v * 0.012)
                    : "≈ ₹" + formatNumber(v));
            }
        });
        anim.start();
        // Set as soon as the animation starts, so the next call counts from this target even if
        // the current animation has not finished.
        displayedAmount = amt;

        // Reflect any pack bonus on the hero card.
        if (tvHeroBonus != null) {
            long bonus = com.telrorix.king.utils.Constants.bonusCoinsFor(amt);
            if (bonus > 0) {
                tvHeroBonus.setText("+" + bonus + " 🎁 bonus coins");
                // The pop-in plays only when the label changes from hidden to visible; switching
                // between two bonus packs only swaps the text.
                if (tvHeroBonus.getVisibility() != View.VISIBLE) {
                    tvHeroBonus.setVisibility(View.VISIBLE);
                    tvHeroBonus.setScaleX(0.7f);
                    tvHeroBonus.setScaleY(0.7f);
                    tvHeroBonus.setAlpha(0f);
                    tvHeroBonus.animate().scaleX(1f).scaleY(1f).alpha(1f)
                        .setDuration(280).start();
                }
            } else {
                tvHeroBonus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * At most one row and one chip are highlighted, and only when `amt` equals a preset exactly;
     * any custom value clears all ten.
     */
    private void updateAmountChipState(long amt) {
        applyDetailRowBg(row50,  amt == 49);
        applyDetailRowBg(row100, amt == 199);
        applyDetailRowBg(row500, amt == 299);
        applyDetailRowBg(row1000,amt == 499);
        applyDetailRowBg(row2000,amt == 999);

        applyChipBg(preset50,   amt == 49);
        applyChipBg(preset100,  amt == 199);
        applyChipBg(preset500,  amt == 299);
        applyChipBg(preset1000, amt == 499);
        applyChipBg(preset2000, amt == 999);
    }

    /** Detail-row bg swap (unselected ↔ selected). */
    private void applyDetailRowBg(View row, boolean selected) {
        if (row == null) return;
        row.setBackgroundResource(selected
            ? R.drawable.bg_modern_amount_selected
            : R.drawable.bg_modern_amount_pill);
    }

    /** Preset-chip bg swap (unselected ↔ selected). */
    private void applyChipBg(TextView chip, boolean selected) {
        if (chip == null) return;
        chip.setBackgroundResource(selected
            ? R.drawable.bg_modern_amount_selected
            : R.drawable.bg_modern_amount_pill);
    }

    /**
     * Mark which payment-method card is currently active and give it a short
     * scale pulse.
     */
    private void selectPayment(String which) {
        // `setSelected` on each card drives its selected look; exactly one card is selected unless
        // a card view is missing.
        SoundManager.get(this).play("click");
        selectedPaymentMethod = which;
        if (payRazorpay   != null) payRazorpay.setSelected(PM_RAZORPAY.equals(which));
        if (payGooglePlay != null) payGooglePlay.setSelected(PM_GPB.equals(which));
        if (payPaypal     != null) payPaypal.setSelected(PM_PAYPAL.equals(which));

        // Any value other than RAZORPAY or GPB resolves to the PayPal card.
        View hit = PM_RAZORPAY.equals(which) ? payRazorpay
                 : PM_GPB.equals(which)      ? payGooglePlay
                 :                             payPaypal;
        if (hit != null) {
            // Pulse: scales up to 1.04 over 110 ms, then back to 1 over 140 ms.
            hit.animate().scaleX(1.04f).scaleY(1.04f).setDuration(110)
                .withEndAction(() -> hit.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                .start();
        }
        refreshPayButtonLabel();
        // The amount is usually unchanged, so this mainly redraws the secondary hero label in the
        // newly chosen currency.
        animateHero(selectedAmount);
        refreshGpbPriceTag();
        refreshPaypalPriceTag();
    }

    /** Reflect the active payment method on the bottom Pay CTA. */
    private void refreshPayButtonLabel() {
        // Also restores the label after `doPay` sets "Processing…", which is why every failure
        // path calls it. For example, Razorpay with 199 and no bonus reads "Pay ₹199".
        if (btnPay == null) return;
        long bonus = com.telrorix.king.utils.Constants.bonusCoinsFor(selectedAmount);
        String bonusSuffix = bonus > 0 ? "  (+" + bonus + " 🎁)" : "";
        if (PM_GPB.equals(selectedPaymentMethod)) {
            btnPay.setText("Pay via Google Play" + bonusSuffix);
        } else if (PM_PAYPAL.equals(selectedPaymentMethod)) {
            btnPay.setText("Pay with PayPal ≈ $" +
                com.telrorix.king.utils.PayPalHelper.formatUsd(selectedAmount) + bonusSuffix);
        } else {
            btnPay.setText("Pay ₹" + selectedAmount + bonusSuffix);
        }
    }

    /** Live USD conversion preview on the PayPal card. */
    private void refreshPaypalPriceTag() {
        if (tvPaypalPrice == null) return;
        tvPaypalPrice.setText("≈ $" + com.telrorix.king.utils.PayPalHelper.formatUsd(selectedAmount));
    }

    /**
     * Resolve the GPB product ID for the selected amount and ask Play Billing
     * for the localized price. On error the tag is hidden.
     */
    private void refreshGpbPriceTag() {
        // Runs on every amount change and on the initial load. The price and error callbacks post
        // through `runOnUiThread` before touching the view.
        if (tvGpbPrice == null) return;
        String pid = com.telrorix.king.utils.Constants.gpbProductFor(selectedAmount);
        com.telrorix.king.utils.BillingHelper.get(this).queryPrice(pid,
                new com.telrorix.king.utils.BillingHelper.PriceQueryCallback() {
                    @Override public void onPrice(String pid, String price, String ccy) {
                        runOnUiThread(() -> {
                            tvGpbPrice.setVisibility(View.VISIBLE);
                            tvGpbPrice.setText(price);
                        });
                    }
                    @Override public void onError(String reason) {
                        runOnUiThread(() -> tvGpbPrice.setVisibility(View.GONE));
                    }
                });
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static long parseLongSafe(String s) {
        // Returns 0 for null, empty, non-numeric or out-of-range text, which the callers treat as
        // "no amount". Surrounding spaces are trimmed, so " 250 " gives 250. Negative numbers
        // parse, but the watcher's `value > 0` check ignores them.
        if (TextUtils.isEmpty(s)) return 0L;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0L; }
    }

    /**
     * Adds locale-specific grouping separators, such as 12345 → "12,345" in an English locale.
     */
    private String formatNumber(long n) {
        // Grouped number formatting for the default locale.
        return String.format(java.util.Locale.getDefault(), "%,d", n);
    }

    // ── Pay ────────────────────────────────────────────────────────────────

    private void doPay() {
        // Checks run in order: a minimum of 49, then self-exclusion, then the daily limit. The
        // first failing check shows a toast and leaves the button enabled. For example, a custom
        // value of 30 shakes the input field.
        SoundManager.get(this).play("coin");
        if (selectedAmount < 49) {
            SoundHelper.errorToast(this, "Minimum top-up is ₹49");
            shake(etCustomAmount);
            return;
        }
        if (SkillGameConfig.isSelfExcluded(this)) {
            SoundHelper.errorToast(this, "Deposits are paused while you are self-excluded");
            return;
        }
        // The amount is narrowed to `int` for the limit check.
        if (!SkillGameConfig.canDeposit(this, (int) selectedAmount)) {
            SoundHelper.errorToast(this, "This top-up would pass your daily deposit limit");
            return;
        }
        // Disabled so repeated taps cannot start a second checkout. Each gateway failure path and
        // the credit-failure path re-enable it; success closes the screen instead.
        btnPay.setEnabled(false);
        btnPay.setText("Processing…");

        if (PM_GPB.equals(selectedPaymentMethod)) {
            startGooglePlayPurchase();
        } else if (PM_PAYPAL.equals(selectedPaymentMethod)) {
            startPaypalPayment();
        } else {
            startRazorpayPayment();
        }
    }

    // ── PayPal ─────────────────────────────────────────────────────────────

    /** Launches the PayPal checkout. On success the capture ID is handed to
     *  {@link #creditCoinsRealTime(String, String, String)}. */
    private void startPaypalPayment() {
        // The email is null when no user is signed in, and is passed to the helper as is.
        com.google.firebase.auth.FirebaseUser fu =
            com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
        String email = fu != null ? fu.getEmail() : null;
        com.telrorix.king.utils.PayPalHelper.startCheckout(this, selectedAmount, email,
                new com.telrorix.king.utils.PayPalHelper.PaymentCallback() {
                    @Override public void onSuccess(String orderId, String captureId, String paidAmountUsd) {
                        // The ledger note combines the USD amount PayPal reports as paid with the
                        // capture ID, and the capture ID is also the external reference.
                        String note = "PayPal • $" + paidAmountUsd + " • " + captureId;
                        creditCoinsRealTime("PAYPAL", captureId, note);
                    }
                    @Override public void onFailure(String reason) {
                        // Restores the button and label on the UI thread, and falls back to a
                        // generic message when no reason is given.
                        runOnUiThread(() -> {
                            btnPay.setEnabled(true);
                            refreshPayButtonLabel();
                            SoundHelper.errorToast(AddCoinsActivity.this,
                                    reason == null ? "PayPal payment failed" : reason);
                        });
                    }
                });
    }

    // ── Razorpay ───────────────────────────────────────────────────────────

    private void startRazorpayPayment() {
        // The email and phone both come from the signed-in Firebase user and are null without one.
        com.google.firebase.auth.FirebaseUser fu =
            com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
        String email = fu == null ? null : fu.getEmail();
        String phone = fu != null ? fu.getPhoneNumber() : null;
        RazorpayHelper.startPayment(this, selectedAmount, email, phone,
            new RazorpayHelper.PaymentCallback() {
                @Override public void onSuccess(String paymentId, String orderId, String signature) {
                    String note = "Razorpay • " + paymentId;
                    // The Razorpay payment ID is the external reference passed to `creditTopup`.
                    creditCoinsRealTime("RAZORPAY", paymentId, note);
                }
                @Override public void onFailure(String reason) {
                    runOnUiThread(() -> {
                        btnPay.setEnabled(true);
                        refreshPayButtonLabel();
                        SoundHelper.errorToast(AddCoinsActivity.this,
                                reason == null ? "Payment failed" : reason);
                    });
                }
            });
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        // Razorpay Checkout delivers results to the hosting activity through this listener
        // interface, so they are forwarded to `RazorpayHelper`.
        RazorpayHelper.handlePaymentSuccess(this, razorpayPaymentId, paymentData);
    }

    @Override
    public void onPaymentError(int code, String description, PaymentData paymentData) {
        // After the helper handles the error, the button is restored so the user can retry.
        RazorpayHelper.handlePaymentError(this, code, description);
        runOnUiThread(() -> {
            btnPay.setEnabled(true);
            refreshPayButtonLabel();
        });
    }

    // ── Google Play ────────────────────────────────────────────────────────

    private void startGooglePlayPurchase() {
        // Launches a Play purchase for the current amount; the helper reports which product was
        // bought and how many coins it carries.
        com.telrorix.king.utils.BillingHelper.get(this).launchPurchase(this, selectedAmount,
                new com.telrorix.king.utils.BillingHelper.PurchaseCallback() {
                    @Override public void onSuccess(String purchaseToken, String productId, long coins, String priceDisplay) {
                        String note = "Google Play • " + productId
                                + (TextUtils.isEmpty(priceDisplay) ? "" : " • " + priceDisplay);
                        // Overwritten before crediting so that `creditCoinsRealTime`, which reads
                        // `selectedAmount`, books the product's coin count.
                        selectedAmount = coins;   // credit the product bought, not the typed amount
                        creditCoinsRealTime("GPB", purchaseToken, note);
                    }
                    @Override public void onFailure(String reason) {
                        runOnUiThread(() -> {
                            btnPay.setEnabled(true);
                            refreshPayButtonLabel();
                            SoundHelper.errorToast(AddCoinsActivity.this,
                                    reason == null ? "Google Play payment failed" : reason);
                        });
                    }
                });
    }

    // ── Real-time balance bookkeeping ──────────────────────────────────────

    /**
     * Credit the purchased coins via {@link FirebaseHelper#creditTopup}, then
     * credit any pack bonus, notify the player and close the screen.
     */
    private void creditCoinsRealTime(String gateway, String externalRef, String displayNote) {
        // Copies the amount into a final local at call time. The async callback then books, limits
        // and displays the same value even if `selectedAmount` changes later.
        final long amountForBody = selectedAmount;
        // Pack-specific bonus, computed up front so it can be credited as a
        // separate bonus transaction and shown on the success toast.
        final long packBonus = com.telrorix.king.utils.Constants.bonusCoinsFor(amountForBody);
        FirebaseHelper.creditTopup(amountForBody, gateway, externalRef, displayNote,
            (ok, newBalance, referralBonus, msg) -> runOnUiThread(() -> {
                // On failure the button is restored and the message from `creditTopup` is shown;
                // nothing else is recorded.
                if (!ok) {
                    btnPay.setEnabled(true);
                    refreshPayButtonLabel();
                    SoundHelper.errorToast(AddCoinsActivity.this,
                            "Coins not credited yet — contact support. (" + msg + ")");
                    return;
                }
                // The deposit counts against the daily limit only after a confirmed credit.
                SkillGameConfig.addDepositUsed(AddCoinsActivity.this, (int) amountForBody);
                // Pack-specific bonus credits as a distinct ledger entry.
                if (packBonus > 0) {
                    // The pack bonus is a separate ledger entry with a null callback, so its
                    // outcome is not awaited before the toast and close.
                    FirebaseHelper.creditBonusCoins(packBonus, "PACK_BONUS",
                            "Top-up bonus on ₹" + amountForBody + " pack",
                            null);
                }
                PushNotificationHelper.showDepositComplete(AddCoinsActivity.this, amountForBody);
                StringBuilder toast = new StringBuilder()
                        .append("₹").append(amountForBody).append(" added successfully ✓");
                if (packBonus > 0) {
                    toast.append(" (+ ").append(packBonus).append(" pack bonus 🎁)");
                }
                // The referral bonus comes from `creditTopup`'s result, unlike the pack bonus,
                // which was computed before the call.
                if (referralBonus > 0) {
                    toast.append(" (+ ").append(referralBonus).append(" referral bonus 🎁)");
                }
                SoundHelper.cancelToast(AddCoinsActivity.this, toast.toString());
                // Delays closing by 600 ms so the success toast is seen before the screen goes
                // away.
                btnPay.postDelayed(AddCoinsActivity.this::finish, 600);
            }));
    }

    /**
     * Nudges the view left 12 px, right 12 px, then back to 0, at 80 ms per step (240 ms in
     * total).
     */
    private void shake(View v) {
        if (v == null) return;
        v.animate().translationX(-12f).setDuration(80)
            .withEndAction(() -> v.animate().translationX(12f).setDuration(80)
                .withEndAction(() -> v.animate().translationX(0f).setDuration(80).start())
                .start())
            .start();
    }

    @Override
    protected void onDestroy() {
        // Both fields are null when `attachDepositHistory` returned early, so removal happens only
        // when a listener was actually registered; any exception during removal is ignored.
        if (depositHistoryQuery != null && depositHistoryListener != null) {
            try { depositHistoryQuery.removeEventListener(depositHistoryListener); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}
