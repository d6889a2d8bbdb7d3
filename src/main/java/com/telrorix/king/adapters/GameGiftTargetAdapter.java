/*
 * Lists the players who can receive a gift, each with an avatar and a name, and highlights the one
 * at selectedPos. A tap sends the target and its position to Listener. The highlight changes only
 * when the caller calls setSelectedPos, which rebinds all rows. Avatars are loaded through
 * AvatarUtils.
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
import com.telrorix.king.models.social.GameGiftTarget;
import com.telrorix.king.utils.AvatarUtils;

import java.util.List;

public class GameGiftTargetAdapter extends RecyclerView.Adapter<GameGiftTargetAdapter.VH> {
    public interface Listener {
        void onSelected(GameGiftTarget target, int index);
    }

    private final List<GameGiftTarget> data;
    private final Listener listener;
    /**
     * The default of 0 highlights the first target before any choice is made; an index past the
     * end highlights none.
     */
    private int selectedPos = 0;

    public GameGiftTargetAdapter(List<GameGiftTarget> data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gift_target, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        GameGiftTarget target = data.get(position);
        boolean selected = position == selectedPos;
        h.itemView.setBackgroundResource(selected
                ? R.drawable.bg_gift_target_selected
                : R.drawable.bg_gift_target);
        // Null, empty or whitespace-only names show "Player"; other names are trimmed, so "  Sam "
        // displays as "Sam".
        h.tvName.setText(target.name == null || target.name.trim().isEmpty() ? "Player" : target.name.trim());
        loadAvatar(target.photoUrl, h.ivAvatar);
        // The captured position is the index at bind time, and the caller feeds it to
        // setSelectedPos to move the highlight.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onSelected(target, position);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Delegates to AvatarUtils.loadAvatar, which takes the view first and the photo second, the
     * reverse of this method's parameters.
     */
    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;

        VH(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivGiftTargetAvatar);
            tvName = itemView.findViewById(R.id.tvGiftTargetName);
        }
    }
}
