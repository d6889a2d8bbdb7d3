/*
 * Shows the signed-in user's coin balance, a free-coins chip and their transactions, kept live by
 * three database listeners. onViewCreated binds views and buttons, runs the entrance animation,
 * attaches the listeners and subscribes to runtime flags, and onDestroyView undoes the listeners
 * and subscription. Coin updates go through animateCoinTo, which counts the displayed number from
 * the last shown value to the new one. The add and withdraw buttons check the wallet flag on each
 * tap, and flag changes only dim or restore them.
 */
package com.telrorix.king.fragments;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.AddCoinsActivity;
import com.telrorix.king.activitiys.TransactionsActivity;
import com.telrorix.king.activitiys.WithdrawActivity;
import com.telrorix.king.adapters.TransactionAdapter;
import com.telrorix.king.models.Transaction;
import com.telrorix.king.utils.AppRuntimeFlags;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WalletFragment extends Fragment implements AppRuntimeFlags.FlagListener {

    private TextView tvCoinBalance, tvRupeeBalance, tvEmptyTxn, tvFreeCoinsChip;
    private RecyclerView rvTxn;
    private View btnAdd, btnWithdraw;
    private TransactionAdapter adapter;
    /**
     * Backing list shared with TransactionAdapter. It is cleared and refilled in place on each
     * update, so the adapter always sees this one instance.
     */
    private final List<Transaction> txnData = new ArrayList<>();

    private ValueEventListener coinsListener, txnListener, freeCoinsListener;
    /**
     * References the listeners were added to, kept so removal targets the same nodes.
     */
    private Query txnQuery, coinsRef, freeCoinsRef;

    // For the numeric balance animation.
    private long lastShownBalance = 0L;
    /**
     * True until the first balance arrives, so the first animation counts up from zero.
     */
    private boolean firstLoad = true;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        tvCoinBalance = v.findViewById(R.id.tvCoinBalance);
        tvRupeeBalance= v.findViewById(R.id.tvRupeeBalance);
        tvEmptyTxn    = v.findViewById(R.id.tvEmptyTxn);
        rvTxn         = v.findViewById(R.id.rvWalletTxn);
        // The chip's id is resolved by name at runtime instead of through R.id. The listener below
        // null-checks the field in case the view is not found.
        tvFreeCoinsChip = v.findViewById(getResources().getIdentifier("tvFreeCoinsChip", "id", requireContext().getPackageName()));

        rvTxn.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvTxn.setNestedScrollingEnabled(true);
        adapter = new TransactionAdapter(txnData);
        rvTxn.setAdapter(adapter);

        btnAdd      = v.findViewById(R.id.btnAddCoins);
        btnWithdraw = v.findViewById(R.id.btnWithdraw);
        View btnViewAll = v.findViewById(R.id.btnViewAll);

        if (btnAdd != null) btnAdd.setOnClickListener(x -> {
            // The flag is checked at tap time. A disabled wallet still receives clicks, which show
            // a toast rather than opening the screen.
            if (!AppRuntimeFlags.get().isWalletEnabled()) {
                Toast.makeText(requireContext(), "Add Coins disabled by admin", Toast.LENGTH_SHORT).show();
                return;
            }
            SoundManager.get(requireContext()).play("click");
            animateTap(btnAdd);
            // The 90 ms delay lets the tap shrink finish before the new screen opens. The isAdded
            // check drops the launch if the fragment left in the meantime.
            btnAdd.postDelayed(() -> { if (isAdded()) startActivity(new Intent(requireContext(), AddCoinsActivity.class)); }, 90);
        });
        if (btnWithdraw != null) btnWithdraw.setOnClickListener(x -> {
            if (!AppRuntimeFlags.get().isWalletEnabled()) {
                Toast.makeText(requireContext(), "Withdraw disabled by admin", Toast.LENGTH_SHORT).show();
                return;
            }
            SoundManager.get(requireContext()).play("click");
            animateTap(btnWithdraw);
            btnWithdraw.postDelayed(() -> { if (isAdded()) startActivity(new Intent(requireContext(), WithdrawActivity.class)); }, 90);
        });
        if (btnViewAll != null) btnViewAll.setOnClickListener(x -> {
            SoundManager.get(requireContext()).play("click");
            animateTap(btnViewAll);
            btnViewAll.postDelayed(() -> { if (isAdded()) startActivity(new Intent(requireContext(), TransactionsActivity.class)); }, 90);
        });

        animateEntrance(v);
        attachListeners();
        // Subscribed after the views are bound, since flag callbacks touch the buttons.
        AppRuntimeFlags.get().subscribe(this);
    }

    @Override
    public void onFlagsChanged(boolean walletEnabled, boolean advancedAppEnabled, String advancedAppUrl) {
        // Disabled wallet buttons are shown at half opacity, while the click handlers above
        // enforce the actual block.
        float alpha = walletEnabled ? 1f : 0.5f;
        if (btnAdd != null) btnAdd.setAlpha(alpha);
        if (btnWithdraw != null) btnWithdraw.setAlpha(alpha);
    }

    // ── POLISH ──────────────────────────────────────────────────────────────

    /** Fade+slide the hero card and actions in. */
    private void animateEntrance(@NonNull View root) {
        View header = root.findViewById(R.id.cardWalletHero);
        View actions = root.findViewById(R.id.rowWalletActions);
        if (header != null) {
            // Both blocks start invisible and 24 px low, then rise over 420 ms. The actions row
            // lags by 100 ms.
            header.setAlpha(0f); header.setTranslationY(24f);
            header.animate().alpha(1f).translationY(0f).setDuration(420).start();
        }
        if (actions != null) {
            actions.setAlpha(0f); actions.setTranslationY(24f);
            actions.animate().alpha(1f).translationY(0f).setStartDelay(100).setDuration(420).start();
        }
    }

    private void animateTap(@NonNull View v) {
        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
    }

    /** Subscribes to the current user's coins, free coins and transaction nodes. */
    private void attachListeners() {
        // Signed out: no listeners are attached, and the balance and list keep their layout
        // defaults.
        if (FirebaseHelper.uid() == null) return;

        coinsListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                if (!isAdded()) return;
                Long c = s.getValue(Long.class);
                // A missing or null coins value counts as 0.
                long coins = c == null ? 0L : c;
                animateCoinTo(coins);
            }
            @Override public void onCancelled(@NonNull DatabaseError e) { /* silent */ }
        };
        coinsRef = FirebaseHelper.currentUser().child("coins");
        coinsRef.addValueEventListener(coinsListener);

        freeCoinsListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot s) {
                if (!isAdded()) return;
                Long c = s.getValue(Long.class);
                long free = c == null ? 0L : c;
                if (tvFreeCoinsChip != null) {
                    tvFreeCoinsChip.setVisibility(View.VISIBLE);
                    // The chip becomes visible on the first update and shows 0 when the value is
                    // missing.
                    tvFreeCoinsChip.setText("🎁  " + free + " Free Coins");
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) { /* silent */ }
        };
        freeCoinsRef = FirebaseHelper.currentUser().child("freeCoins");
        freeCoinsRef.addValueEventListener(freeCoinsListener);

        // Ordered by the date field ascending. The list is reversed after loading so the newest
        // transaction is shown first.
        txnQuery = FirebaseHelper.currentUser().child("transactions").orderByChild("date");
        txnListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snap) {
                if (!isAdded()) return;
                // Each snapshot rebuilds the whole list, and children that cannot be mapped to
                // Transaction are skipped.
                txnData.clear();
                for (DataSnapshot ds : snap.getChildren()) {
                    Transaction t = ds.getValue(Transaction.class);
                    if (t != null) txnData.add(t);
                }
                Collections.reverse(txnData); // newest first
                adapter.notifyDataSetChanged();
                // The empty-state text is shown only when no transaction survived parsing.
                if (tvEmptyTxn != null) tvEmptyTxn.setVisibility(txnData.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onCancelled(@NonNull DatabaseError e) { /* silent */ }
        };
        txnQuery.addValueEventListener(txnListener);
    }

    /** Smoothly ramps the hero number from the previous value to the new one. */
    private void animateCoinTo(long target) {
        // The start is the last target, not the value currently on screen. A second update
        // arriving mid-animation starts from the previous target.
        long start = firstLoad ? 0L : lastShownBalance;
        firstLoad = false;
        // ValueAnimator.ofInt takes ints, so both ends are capped at Integer.MAX_VALUE before
        // casting.
        ValueAnimator a = ValueAnimator.ofInt((int) Math.min(start, Integer.MAX_VALUE), (int) Math.min(target, Integer.MAX_VALUE));
        // Counting from zero (first load or an empty balance) takes 900 ms, and other changes take
        // 600 ms. For example, 1500 to 1200 runs over 600 ms.
        a.setDuration(start == 0 ? 900 : 600);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(av -> {
            int val = (int) av.getAnimatedValue();
            tvCoinBalance.setText(formatNumber(val));
            // The rupee line shows the same number as the coins, one to one, with a currency
            // prefix.
            tvRupeeBalance.setText("₹ " + formatNumber(val));
        });
        a.start();
        lastShownBalance = target;
    }

    private String formatNumber(long n) {
        // Grouping follows the device locale. For example, 1234567 becomes "1,234,567" in a US
        // English locale.
        return String.format(Locale.getDefault(), "%,d", n);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed from the references they were added to, even if the user has
        // signed out since.
        if (coinsRef != null && coinsListener != null) coinsRef.removeEventListener(coinsListener);
        if (freeCoinsRef != null && freeCoinsListener != null) freeCoinsRef.removeEventListener(freeCoinsListener);
        if (txnQuery != null && txnListener != null) txnQuery.removeEventListener(txnListener);
        // Nulling the listeners makes a repeated onDestroyView skip removal.
        coinsListener = null; freeCoinsListener = null; txnListener = null;
        AppRuntimeFlags.get().unsubscribe(this);
        super.onDestroyView();
    }
}
