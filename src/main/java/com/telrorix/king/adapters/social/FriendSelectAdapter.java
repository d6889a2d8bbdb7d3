package com.telrorix.king.adapters.social;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.models.social.Friend;
import com.telrorix.king.utils.AvatarUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Multi-select friend picker. Tap a row to toggle. Selections get capped at
 * {@code maxSelectable}. State is held inside the adapter — the host reads
 * {@link #getSelected()}.
 */
public class FriendSelectAdapter extends RecyclerView.Adapter<FriendSelectAdapter.VH> {

    public interface Listener {
        /** Fired every time the selected set changes. */
        void onSelectionChanged(int count);
    }

    private final List<Friend> data;
    /**
     * Holds uids, not positions, so the selection survives a reorder; a selected uid that is no
     * longer in data still counts toward the cap.
     */
    private final Set<String> selected = new HashSet<>();
    private final Listener listener;
    private int maxSelectable = 1;

    public FriendSelectAdapter(List<Friend> data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    /** Cap on how many friends can be picked at once. Reduces the current
     *  selection if the cap shrinks below it and notifies the listener. */
    public void setMaxSelectable(int max) {
        // The cap is at least 1; zero or a negative value becomes 1.
        this.maxSelectable = Math.max(1, max);
        if (selected.size() > maxSelectable) {
            int over = selected.size() - maxSelectable;
            // Iterates a copy because removing from the set while iterating it would throw.
            // HashSet order is unspecified, so which friends are dropped is arbitrary. E.g. 5
            // selected with cap 3 drops two.
            for (String uid : new HashSet<>(selected)) {
                if (over <= 0) break;
                selected.remove(uid);
                over--;
            }
            // Fires only when trimming happened; raising the cap is silent.
            if (listener != null) listener.onSelectionChanged(selected.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live set; changes made by the caller alter the selection without a redraw.
     */
    public Set<String> getSelected() { return selected; }
    public int getSelectedCount()    { return selected.size(); }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_select, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Friend f = data.get(position);
        h.tvName.setText(f.name == null ? "Player" : f.name);
        h.tvCode.setText(f.referralCode == null || f.referralCode.isEmpty()
                ? "—" : f.referralCode);

        boolean checked = selected.contains(f.uid);
        // INVISIBLE rather than GONE keeps the check's space, so the row doesn't shift on toggle.
        h.ivCheck.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        h.flCheck.setBackgroundResource(checked
                ? R.drawable.bg_modern_chip_gold
                : R.drawable.bg_modern_outline);

        loadAvatar(f.photoUrl, h.ivAvatar);

        h.itemView.setOnClickListener(v -> {
            // Quick spring on every tap (select, deselect, or refuse) so the
            // user feels the press register even when the cap blocks the
            // toggle.
            tap(v);
            boolean wasSelected = selected.contains(f.uid);
            // Deselecting always works; only adding is blocked at the cap.
            if (wasSelected) {
                selected.remove(f.uid);
            } else {
                if (selected.size() >= maxSelectable) {
                    // Cap reached — small horizontal wiggle signals the row
                    // didn't toggle.
                    bounce(h.flCheck);
                    return;
                }
                selected.add(f.uid);
            }
            // Only this row redraws. The listener gets the count after the change, and is not
            // called when the cap blocks the tap.
            notifyItemChanged(position);
            if (listener != null) listener.onSelectionChanged(selected.size());
        });
    }

    /** Horizontal shake used when the user taps a row beyond the selection
     *  cap. */
    private void bounce(View v) {
        // Three 60ms steps: left 6, right 6, then back to 0, about 180ms in all.
        v.animate().translationX(-6f).setDuration(60)
                .withEndAction(() -> v.animate().translationX(6f).setDuration(60)
                        .withEndAction(() -> v.animate().translationX(0f).setDuration(60).start())
                        .start())
                .start();
    }

    /** Quick spring-tap visual on the row. */
    private void tap(View v) {
        v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f)
                        .setDuration(140).start())
                .start();
    }

    @Override
    public int getItemCount() { return data.size(); }

    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivAvatar, ivCheck;
        TextView tvName, tvCode;
        View flCheck;

        VH(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivSelAvatar);
            tvName   = itemView.findViewById(R.id.tvSelName);
            tvCode   = itemView.findViewById(R.id.tvSelCode);
            ivCheck  = itemView.findViewById(R.id.ivCheck);
            flCheck  = itemView.findViewById(R.id.flCheck);
        }
    }
}
