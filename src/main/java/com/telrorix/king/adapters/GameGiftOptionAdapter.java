/*
 * Shows gift options as tappable tiles and highlights the one at selectedPos with a separate
 * background. A tap reports the option and its position to Listener, but the highlight does not
 * move on its own: the caller must call setSelectedPos, which rebinds every row.
 */
package com.telrorix.king.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.models.social.GameGiftOption;

import java.util.List;

public class GameGiftOptionAdapter extends RecyclerView.Adapter<GameGiftOptionAdapter.VH> {
    public interface Listener {
        void onSelected(GameGiftOption option, int index);
    }

    private final List<GameGiftOption> data;
    private final Listener listener;
    /**
     * Starts at 0, so the first option is highlighted before any tap; a value outside the list
     * highlights nothing.
     */
    private int selectedPos = 0;

    public GameGiftOptionAdapter(List<GameGiftOption> data, Listener listener) {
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
                .inflate(R.layout.item_gift_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        GameGiftOption option = data.get(position);
        // Exactly one row at most gets the selected background, because the comparison is redone
        // on every bind, including recycled views.
        boolean selected = position == selectedPos;
        h.itemView.setBackgroundResource(selected
                ? R.drawable.bg_gift_option_selected
                : R.drawable.bg_gift_option);
        h.tvEmoji.setText(option.emoji);
        h.tvName.setText(option.name);
        h.tvCoins.setText(option.coins + " coins");
        // The bind-time position is captured here, and it is the same index the caller passes back
        // to setSelectedPos.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onSelected(option, position);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvEmoji;
        TextView tvName;
        TextView tvCoins;

        VH(@NonNull View itemView) {
            super(itemView);
            tvEmoji = itemView.findViewById(R.id.tvGiftEmoji);
            tvName = itemView.findViewById(R.id.tvGiftName);
            tvCoins = itemView.findViewById(R.id.tvGiftCoins);
        }
    }
}
