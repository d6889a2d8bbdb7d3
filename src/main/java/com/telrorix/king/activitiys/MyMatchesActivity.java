/*
 * Shows the signed-in user's match history live. A listener on their matches, ordered by date,
 * rebuilds the list on every change, reverses it so the newest comes first, and updates the total,
 * win and win-rate counters. The loading overlay is hidden on the first data, on cancellation, or
 * at once when no user is signed in, and onDestroy detaches the listener.
 */
package com.telrorix.king.activitiys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.adapters.MatchHistoryAdapter;
import com.telrorix.king.models.MatchHistory;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.views.LoadingView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyMatchesActivity extends AppCompatActivity {

    private RecyclerView rv;
    private TextView tvEmpty, tvWonCount, tvTotalCount, tvWinRate;
    private final List<MatchHistory> data = new ArrayList<>();
    private MatchHistoryAdapter adapter;
    private Query histQuery;
    private ValueEventListener listener;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_matches);
        com.telrorix.king.utils.UiUtils.applyDarkSystemBars(this);

        rv = findViewById(R.id.rvMatches);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvWonCount = findViewById(R.id.tvWonCount);
        tvTotalCount = findViewById(R.id.tvTotalCount);
        tvWinRate = findViewById(R.id.tvWinRate);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MatchHistoryAdapter(data);
        rv.setAdapter(adapter);

        findViewById(R.id.ivBack).setOnClickListener(v -> { SoundManager.get(this).play("cancel"); finish(); });
        LoadingView.show(getWindow().getDecorView(), "My Matches", "Fetching match history…");
        attachListener();
    }

    private void attachListener() {
        // With no user there is nothing to query, so only the overlay is hidden.
        if (FirebaseHelper.uid() == null) { LoadingView.hide(getWindow().getDecorView()); return; }
        histQuery = FirebaseHelper.currentUser().child("matches").orderByChild("date");
        listener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                // Each snapshot holds every match, so the list is rebuilt from scratch rather than
                // appended to.
                data.clear();
                int won = 0;
                for (DataSnapshot ds : snap.getChildren()) {
                    // Children that do not map to MatchHistory are skipped and counted neither in
                    // the total nor in the wins.
                    MatchHistory h = ds.getValue(MatchHistory.class);
                    if (h == null) continue;
                    data.add(h);
                    // Wins are matched without regard to case, so "win" and "WIN" both count.
                    if ("WIN".equalsIgnoreCase(h.result)) won++;
                }
                Collections.reverse(data); // newest first
                adapter.notifyDataSetChanged();
                int total = data.size();
                tvTotalCount.setText(String.valueOf(total));
                tvWonCount.setText(String.valueOf(won));
                // Zero matches gives 0.0 instead of dividing by zero; 3 wins of 8 gives 37.5%.
                double rate = total == 0 ? 0.0 : (won * 100.0 / total);
                tvWinRate.setText(String.format("%.1f%%", rate));
                tvEmpty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
                LoadingView.hide(getWindow().getDecorView());
            }
            // On error the overlay is hidden and the list and counters keep their last values.
            @Override public void onCancelled(DatabaseError error) { LoadingView.hide(getWindow().getDecorView()); }
        };
        histQuery.addValueEventListener(listener);
    }

    @Override protected void onDestroy() {
        // Removing the listener stops updates from reaching views of a destroyed activity.
        if (histQuery != null && listener != null) histQuery.removeEventListener(listener);
        super.onDestroy();
    }
}
