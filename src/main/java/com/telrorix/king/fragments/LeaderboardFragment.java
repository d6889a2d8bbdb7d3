/*
 * Shows a coin leaderboard fed by a live Firebase Realtime Database query over the users node,
 * ordered by coins. Once the view exists, onViewCreated looks up the widgets and attach registers
 * a value listener. Each data change rebuilds a User list, sorts it by coins from highest to
 * lowest and passes it to render. The first three users fill podium cards, the next five fill
 * fixed rows, and users from the ninth onward go to a RecyclerView adapter. A loading overlay is
 * shown on attach and hidden after the first delivery or a cancel, and onDestroyView removes the
 * listener.
 */
package com.telrorix.king.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.adapters.LeaderboardUserAdapter;
import com.telrorix.king.models.User;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.views.LoadingView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LeaderboardFragment extends Fragment {

    /**
     * Podium widgets, where suffix 1 to 3 is the rank shown.
     */
    private TextView tvName1, tvName2, tvName3;
    private TextView tvScore1, tvScore2, tvScore3;
    private TextView tvLevel1, tvLevel2, tvLevel3;
    private ImageView ivAvatar1, ivAvatar2, ivAvatar3;
    private View flAvatar1, flAvatar2, flAvatar3;

    /**
     * Parallel arrays where index i is rank i+4; render indexes all five together, so they must
     * keep the same length and order.
     */
    private TextView[] rowNames;
    private TextView[] rowLevels;
    private ImageView[] rowAvatars;
    private View[] rowContainers;
    private TextView[] rowScores;
    private LeaderboardUserAdapter allPlayersAdapter;
    private RecyclerView rvAllPlayers;
    private TextView tvAllPlayersHeader;

    /**
     * Makes the overlay hide only on the first delivery after each attach, not on later live
     * updates.
     */
    private boolean firstLoadDone = false;

    /**
     * Kept so onDestroyView can remove exactly the registration made in attach.
     */
    private Query topQuery;
    private ValueEventListener listener;

    private View rootContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootContainer = view;

        tvName1 = view.findViewById(R.id.tvName1);
        tvName2 = view.findViewById(R.id.tvName2);
        tvName3 = view.findViewById(R.id.tvName3);

        tvScore1 = view.findViewById(R.id.tvScore1);
        tvScore2 = view.findViewById(R.id.tvScore2);
        tvScore3 = view.findViewById(R.id.tvScore3);

        tvLevel1 = view.findViewById(R.id.tvLevel1);
        tvLevel2 = view.findViewById(R.id.tvLevel2);
        tvLevel3 = view.findViewById(R.id.tvLevel3);

        ivAvatar1 = view.findViewById(R.id.ivAvatar1);
        ivAvatar2 = view.findViewById(R.id.ivAvatar2);
        ivAvatar3 = view.findViewById(R.id.ivAvatar3);

        flAvatar1 = view.findViewById(R.id.flAvatar1);
        flAvatar2 = view.findViewById(R.id.flAvatar2);
        flAvatar3 = view.findViewById(R.id.flAvatar3);

        rowNames = new TextView[] {
                view.findViewById(R.id.tvName4),
                view.findViewById(R.id.tvName5Row),
                view.findViewById(R.id.tvName6Row),
                view.findViewById(R.id.tvName7Row),
                view.findViewById(R.id.tvName8Row)
        };

        rowLevels = new TextView[] {
                view.findViewById(R.id.tvLevel4),
                view.findViewById(R.id.tvLevel5),
                view.findViewById(R.id.tvLevel6),
                view.findViewById(R.id.tvLevel7),
                view.findViewById(R.id.tvLevel8)
        };

        rowAvatars = new ImageView[] {
                view.findViewById(R.id.ivAvatar4),
                view.findViewById(R.id.ivAvatar5),
                view.findViewById(R.id.ivAvatar6),
                view.findViewById(R.id.ivAvatar7),
                view.findViewById(R.id.ivAvatar8)
        };

        rowContainers = new View[] {
                view.findViewById(R.id.row4),
                view.findViewById(R.id.row5),
                view.findViewById(R.id.row6),
                view.findViewById(R.id.row7),
                view.findViewById(R.id.row8)
        };

        // An entry is null when its container has no direct TextView child.
        rowScores = new TextView[] {
                findScore(view, R.id.llScore4),
                findScore(view, R.id.llScore5),
                findScore(view, R.id.llScore6),
                findScore(view, R.id.llScore7),
                findScore(view, R.id.llScore8)
        };

        rvAllPlayers = view.findViewById(R.id.rvAllPlayers);
        tvAllPlayersHeader = view.findViewById(R.id.tvAllPlayersHeader);

        // The adapter exists only if the layout has this RecyclerView; render checks
        // allPlayersAdapter for null for the same reason.
        if (rvAllPlayers != null) {
            rvAllPlayers.setLayoutManager(new LinearLayoutManager(getContext()));
            allPlayersAdapter = new LeaderboardUserAdapter();
            rvAllPlayers.setAdapter(allPlayersAdapter);
            rvAllPlayers.setNestedScrollingEnabled(false);
            rvAllPlayers.setHasFixedSize(false);
        }

        attach();
    }

    /**
     * Returns the first direct TextView child of a LinearLayout, searching one level only; returns
     * null if the id is missing, the view is not a LinearLayout, or no child is a TextView.
     */
    private TextView findScore(View parent, int containerId) {
        View container = parent.findViewById(containerId);
        if (container instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) container;
            for (int i = 0; i < ll.getChildCount(); i++) {
                View child = ll.getChildAt(i);
                if (child instanceof TextView) {
                    return (TextView) child;
                }
            }
        }
        return null;
    }

    private void attach() {
        // Reset so a fresh attach hides the overlay again after its own first result.
        firstLoadDone = false;
        View overlayHost = getOverlayHost();
        if (overlayHost != null) {
            LoadingView.show(overlayHost, "Leaderboard", "Loading top players…");
        }

        // Reads all users ordered by coins
        topQuery = FirebaseHelper.users().orderByChild("coins");

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                // Callbacks can arrive after the fragment is detached, when view and activity
                // lookups are no longer meaningful.
                if (!isAdded()) return;

                List<User> users = new ArrayList<>();
                for (DataSnapshot ds : snap.getChildren()) {
                    User u = ds.getValue(User.class);
                    // Children that do not map to a User are skipped rather than shown as empty
                    // entries.
                    if (u == null) continue;

                    // Falls back to the node key so avatar loading still receives an id.
                    if (u.uid == null) {
                        u.uid = ds.getKey();
                    }
                    users.add(u);
                }

                // The query sorts ascending, so the comparator swaps a and b to put the richest
                // first; coins 50, 200, 10 become 200, 50, 10, and ties keep their query order
                // because Collections.sort is stable.
                Collections.sort(users, new Comparator<User>() {
                    @Override
                    public int compare(User a, User b) {
                        return Long.compare(b.coins, a.coins);
                    }
                });

                render(users);

                if (!firstLoadDone) {
                    firstLoadDone = true;
                    View host = getOverlayHost();
                    if (host != null) LoadingView.hide(host);
                }
            }

            // render is not called here, so whatever was last shown stays, and firstLoadDone stays
            // false.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                View host = getOverlayHost();
                if (host != null) LoadingView.hide(host);
            }
        };

        topQuery.addValueEventListener(listener);
    }

    private void render(List<User> users) {
        // Entrance delays step by 70 ms: 0, 70 and 140 for the podium, then 210 through 490 for
        // the five rows.
        bindTopCard(users, 0, tvName1, tvLevel1, tvScore1, ivAvatar1, flAvatar1, 0);
        bindTopCard(users, 1, tvName2, tvLevel2, tvScore2, ivAvatar2, flAvatar2, 70);
        bindTopCard(users, 2, tvName3, tvLevel3, tvScore3, ivAvatar3, flAvatar3, 140);

        for (int i = 0; i < rowContainers.length; i++) {
            // Row 0 shows users[3], which is rank 4, after the three podium slots.
            int userIndex = i + 3;
            if (userIndex < users.size()) {
                User u = users.get(userIndex);
                rowContainers[i].setVisibility(View.VISIBLE);
                rowNames[i].setText(safeName(u));
                rowLevels[i].setText("Level " + safeLevel(u));
                rowScores[i].setText(formatNumber(u.coins));
                loadAvatar(u, rowAvatars[i]);
                animateIn(rowContainers[i], 210 + (i * 70L));
            } else {
                // With fewer than eight users the unused rows are hidden rather than left showing
                // older data.
                rowContainers[i].setVisibility(View.GONE);
            }
        }

        if (allPlayersAdapter != null) {
            // Users from index 8 onward are copied out of the subList view. For example, 12 users
            // give indices 8 to 11, which are ranks 9 to 12, and 9 is that first rank.
            java.util.List<User> rest =
                    users.size() > 8 ? new java.util.ArrayList<>(users.subList(8, users.size())) : new java.util.ArrayList<>();
            allPlayersAdapter.submit(rest, 9);
            if (tvAllPlayersHeader != null) tvAllPlayersHeader.setVisibility(rest.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * An empty slot gets placeholder text and image and is not animated.
     */
    private void bindTopCard(List<User> users, int index, TextView nameView, TextView levelView, TextView scoreView, ImageView avatarView, View container, long delay) {
        if (index < users.size()) {
            User u = users.get(index);
            nameView.setText(safeName(u));
            levelView.setText("Level " + safeLevel(u));
            scoreView.setText(formatNumber(u.coins));
            loadAvatar(u, avatarView);
            animateIn(container, delay);
        } else {
            nameView.setText("Waiting...");
            levelView.setText("Level 1");
            scoreView.setText("0");
            avatarView.setImageResource(R.drawable.ic_profile_placeholder);
        }
    }

    /**
     * Zero or negative levels display as 1.
     */
    private long safeLevel(User u) {
        return (u != null && u.level > 0) ? u.level : 1L;
    }

    /**
     * Uses grouping separators for the device locale, so 1234567 shows as 1,234,567 under an
     * English locale.
     */
    private String formatNumber(long value) {
        return String.format(Locale.getDefault(), "%,d", value);
    }

    /**
     * Because render calls this on every data change, each live update replays the fade and
     * 26-pixel slide, which runs for 400 ms after the delay.
     */
    private void animateIn(View v, long delayMs) {
        if (v == null) return;
        v.setAlpha(0f);
        v.setTranslationY(26f);
        v.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delayMs)
                .setDuration(400)
                .start();
    }

    /**
     * Names that are null or only whitespace display as Player.
     */
    private String safeName(User u) {
        return (u != null && u.name != null && !u.name.trim().isEmpty()) ? u.name : "Player";
    }

    private void loadAvatar(User u, ImageView iv) {
        AvatarUtils.loadAvatar(iv, u == null ? null : u.photoUrl, u == null ? null : u.name, u == null ? null : u.uid, false);
    }

    /**
     * Prefers the activity content view so the overlay can cover the whole screen, and falls back
     * to the fragment root when there is no activity.
     */
    private View getOverlayHost() {
        if (getActivity() != null) {
            View content = getActivity().findViewById(android.R.id.content);
            if (content != null) return content;
        }
        return rootContainer;
    }

    /**
     * Removal happens before super so no further data change reaches the views being torn down. A
     * new view creation calls attach again and registers a fresh listener.
     */
    @Override
    public void onDestroyView() {
        if (topQuery != null && listener != null) {
            topQuery.removeEventListener(listener);
        }
        listener = null;
        super.onDestroyView();
    }
}
