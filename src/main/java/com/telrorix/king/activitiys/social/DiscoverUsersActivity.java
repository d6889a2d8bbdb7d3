/*
 * Shows a searchable list of user hits and lets the player open a profile or send a friend request
 * from each row. onCreate wires the views, the adapter listeners, the back and clear buttons and
 * the search field, then runs one search with an empty query. Typing goes through scheduleSearch,
 * which debounces on a main-looper Handler, while the keyboard's search action calls doSearch at
 * once. doSearch's callback refills the shared data list the adapter was built with and updates
 * the count, empty view and list visibility. onDestroy drops any pending debounced search.
 */
package com.telrorix.king.activitiys.social;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.adapters.social.UserHitAdapter;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.utils.social.SocialHelper;
import com.telrorix.king.utils.social.UserProfileDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Discover Users — full-screen list of registered accounts with a
 * search bar, shown through {@link UserHitAdapter}.
 */
public class DiscoverUsersActivity extends AppCompatActivity {

    private RecyclerView rv;
    private View empty;
    private TextView tvCount;
    private EditText etSearch;
    private View btnClearSearch;
    private UserHitAdapter adapter;

    /**
     * doSearch refills this same list in place and then calls notifyDataSetChanged on the adapter
     * it was handed to.
     */
    private final List<SocialHelper.UserHit> data = new ArrayList<>();
    /**
     * Bound to the main looper, so debounced searches run on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest pending search so the next keystroke or onDestroy can cancel it.
     */
    private Runnable searchRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_users);
        UiUtils.applyDarkSystemBars(this);

        rv = findViewById(R.id.rvDiscover);
        empty = findViewById(R.id.emptyDiscover);
        tvCount = findViewById(R.id.tvDiscoverCount);
        etSearch = findViewById(R.id.etDiscoverSearch);
        btnClearSearch = findViewById(R.id.btnDiscoverClear);

        rv.setLayoutManager(new LinearLayoutManager(this));
        // A row tap plays a click and opens the profile dialog with a no-op callback. Add sends a
        // friend request and toasts whatever message comes back, whether ok is true or false.
        adapter = new UserHitAdapter(data, new UserHitAdapter.Listener() {
            @Override
            public void onTap(SocialHelper.UserHit u) {
                SoundManager.get(DiscoverUsersActivity.this).play("click");
                UserProfileDialog.show(DiscoverUsersActivity.this, u.uid, () -> {});
            }
            @Override
            public void onAdd(SocialHelper.UserHit u) {
                SocialHelper.sendFriendRequest(u.uid, (ok, msg) -> {
                    SoundHelper.infoToast(DiscoverUsersActivity.this, msg);
                });
            }
        });
        rv.setAdapter(adapter);

        findViewById(R.id.btnDiscoverBack).setOnClickListener(v -> {
            SoundManager.get(this).play("cancel");
            finish();
        });
        // Guarded because findViewById returns null when the layout has no such view. Clearing the
        // text also fires afterTextChanged, so an empty-query search follows.
        if (btnClearSearch != null) btnClearSearch.setOnClickListener(v -> {
            etSearch.setText("");
            etSearch.requestFocus();
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                scheduleSearch(s.toString());
            }
        });
        // Returning true consumes the search action, and any other action returns false so default
        // handling still runs.
        etSearch.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch(etSearch.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });

        animateEntrance();
        // Initial search with an empty query.
        doSearch("");
    }

    /**
     * The header slides down from -16 px while the search bar rises from 20 px 80 ms later, both
     * fading in over 360 ms.
     */
    private void animateEntrance() {
        View header = findViewById(R.id.discoverHeader);
        View searchBar = findViewById(R.id.discoverSearchBar);
        if (header != null) {
            header.setAlpha(0f); header.setTranslationY(-16f);
            header.animate().alpha(1f).translationY(0f).setDuration(360).start();
        }
        if (searchBar != null) {
            searchBar.setAlpha(0f); searchBar.setTranslationY(20f);
            searchBar.animate().alpha(1f).translationY(0f)
                    .setStartDelay(80).setDuration(360).start();
        }
    }

    /**
     * Debounce example: typing "a", "ab" and "abc" less than 300 ms apart cancels the first two
     * runnables, so only "abc" is searched, 300 ms after the last keystroke.
     */
    private void scheduleSearch(String q) {
        if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
        searchRunnable = () -> doSearch(q);
        handler.postDelayed(searchRunnable, 300);
    }

    private void doSearch(String q) {
        // The result guard stops a late callback from touching views once the activity is
        // finishing or destroyed.
        SocialHelper.searchUsers(q, 50, results -> {
            if (isFinishing() || isDestroyed()) return;
            data.clear();
            data.addAll(results);
            adapter.notifyDataSetChanged();
            if (tvCount != null) {
                // 1 result gives "1 player", and 0 or 3 give "0 players" and "3 players".
                tvCount.setText(results.size() + " player" + (results.size() == 1 ? "" : "s"));
            }
            // An empty result shows the empty view and hides the list, and any result does the
            // reverse.
            if (empty != null) empty.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
            if (rv != null) rv.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Any exception from the input method service is swallowed, so the search action never fails
     * because of the keyboard.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /**
     * Removing the pending runnable keeps a debounced search from being posted after destroy.
     */
    @Override
    protected void onDestroy() {
        if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }
}
