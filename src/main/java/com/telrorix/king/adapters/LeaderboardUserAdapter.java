/*
 * Shows leaderboard rows from a list the adapter owns, which submit replaces as a whole. Rank
 * numbers start at the startRank given to submit and rise by one per row. Each bind fills in rank,
 * name, level, coin score and avatar, and then plays a staggered fade-in.
 */
package com.telrorix.king.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.models.User;
import com.telrorix.king.utils.AvatarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LeaderboardUserAdapter extends RecyclerView.Adapter<LeaderboardUserAdapter.VH> {

    /**
     * The adapter holds its own list, so later changes to the list passed to submit do not reach
     * the rows.
     */
    private final List<User> users = new ArrayList<>();
    /**
     * 9 applies only until submit is first called; with it, position 0 would show rank 9.
     */
    private int startRank = 9;

    public void submit(List<User> data, int startRank) {
        this.startRank = startRank;
        users.clear();
        // A null argument leaves the list empty instead of failing.
        if (data != null) users.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leaderboard_user, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        User u = users.get(position);
        // Example: startRank 4 at position 2 displays rank 6.
        int rank = startRank + position;

        h.tvRank.setText(String.valueOf(rank));
        h.tvName.setText(u != null && u.name != null && !u.name.trim().isEmpty() ? u.name : "Player");
        // A level of zero or less, or a null user, shows "Lv 1".
        h.tvLevel.setText("Lv " + ((u != null && u.level > 0) ? (long) u.level : 1L));
        // "%,d" groups digits by the device locale; for example, 1234567 shows as "1,234,567" in
        // English locales, and a null user shows 0.
        h.tvScore.setText(String.format(Locale.getDefault(), "%,d", Long.valueOf(u == null ? 0L : u.coins)));
        AvatarUtils.loadAvatar(h.ivAvatar,
                u == null ? null : u.photoUrl,
                u == null ? null : u.name,
                u == null ? null : u.uid,
                false);

        // This runs on every bind, recycled rows included, so rows animate again while scrolling.
        // The delay is 30 ms per position, capped at position 8, so it is at most 240 ms.
        h.itemView.setAlpha(0f);
        h.itemView.setTranslationY(18f);
        h.itemView.animate().alpha(1f).translationY(0f)
                .setStartDelay(Math.min(position, 8) * 30L)
                .setDuration(280L)
                .start();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvRank;
        TextView tvName;
        TextView tvLevel;
        TextView tvScore;
        ImageView ivAvatar;

        VH(@NonNull View v) {
            super(v);
            tvRank = v.findViewById(R.id.tvRank);
            tvName = v.findViewById(R.id.tvName);
            tvLevel = v.findViewById(R.id.tvLevel);
            tvScore = v.findViewById(R.id.tvScore);
            ivAvatar = v.findViewById(R.id.ivAvatar);
        }
    }
}
