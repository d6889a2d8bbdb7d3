/*
 * Lists the signed-in user's transactions, newest first, kept current by a Realtime Database
 * listener. onCreate builds the RecyclerView around the shared data list, shows a loading overlay
 * and attaches a ValueEventListener to the user's transactions ordered by date; each change
 * rebuilds the list, reverses it, refreshes the adapter and toggles the empty text. onDestroy
 * removes that listener through the stored query and listener fields.
 */
package com.telrorix.king.activitiys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.adapters.TransactionAdapter;
import com.telrorix.king.models.Transaction;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.views.LoadingView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Full transactions list, newest first. */
public class TransactionsActivity extends AppCompatActivity {

    /**
     * The adapter is given this same list instance, so it is cleared and refilled in place and
     * then the adapter is notified.
     */
    private final List<Transaction> data = new ArrayList<>();
    private TransactionAdapter adapter;
    private RecyclerView rv;
    private TextView tvEmpty;
    private Query txnQuery;
    private ValueEventListener listener;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        UiUtils.applyDarkSystemBars(this);

        rv = findViewById(R.id.rvAllTxn);
        tvEmpty = findViewById(R.id.tvEmptyTxn);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TransactionAdapter(data);
        rv.setAdapter(adapter);

        findViewById(R.id.ivBack).setOnClickListener(v -> {
            SoundManager.get(this).play("click"); finish();
        });

        LoadingView.show(getWindow().getDecorView(), "Transactions", "Loading your activity…");
        attachListener();
    }

    private void attachListener() {
        // With no signed-in user, the overlay is hidden and no listener is attached, leaving the
        // list empty.
        if (FirebaseHelper.uid() == null) { LoadingView.hide(getWindow().getDecorView()); return; }
        // orderByChild returns entries in ascending date order, which the listener then reverses;
        // dates 1, 5 and 3 arrive as 1, 3, 5 and display as 5, 3, 1.
        txnQuery = FirebaseHelper.currentUser().child("transactions").orderByChild("date");
        listener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snap) {
                data.clear();
                for (DataSnapshot ds : snap.getChildren()) {
                    Transaction t = ds.getValue(Transaction.class);
                    // Children whose value maps to null are skipped.
                    if (t != null) data.add(t);
                }
                Collections.reverse(data);
                // The whole list is replaced on every change, so a full refresh is used.
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
                LoadingView.hide(getWindow().getDecorView());
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {
                LoadingView.hide(getWindow().getDecorView());
                Toast.makeText(TransactionsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        txnQuery.addValueEventListener(listener);
    }

    @Override protected void onDestroy() {
        // Both fields stay null when no user was signed in, so removal happens only if a listener
        // was attached.
        if (txnQuery != null && listener != null) txnQuery.removeEventListener(listener);
        super.onDestroy();
    }
}
