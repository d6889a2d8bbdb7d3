/*
 * Renders game-room events as chat bubbles. Events from myUid are aligned to the end, and others
 * to the start. Each bind works out two flags, mine and gift, which choose the alignment, bubble
 * background, avatar visibility and the text shown. Gift events gain an emoji badge and a coin
 * amount, and their body names the sender and the recipient. Blank strings are replaced with
 * fallbacks through safe, and each view fades and slides in once, which is tracked through a view
 * tag.
 */
package com.telrorix.king.adapters;

import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.models.social.GameRoomEvent;
import com.telrorix.king.utils.AvatarUtils;

import java.util.List;

public class GameRoomEventAdapter extends RecyclerView.Adapter<GameRoomEventAdapter.VH> {

    private final List<GameRoomEvent> data;
    private final String myUid;

    public GameRoomEventAdapter(List<GameRoomEvent> data, String myUid) {
        this.data = data;
        this.myUid = myUid;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_room_event, parent, false);
        return new VH(root);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        GameRoomEvent e = data.get(position);

        // With a null myUid, no event counts as the user's own, so every bubble is start-aligned
        // with an avatar.
        boolean mine = myUid != null && myUid.equals(e.senderUid);
        boolean gift = "gift".equalsIgnoreCase(e.type);

        h.rowRoot.setGravity(mine ? Gravity.END : Gravity.START);
        // The gift background takes precedence over ownership, so the user's own gifts still use
        // the gift bubble while staying end-aligned.
        h.cardBubble.setBackgroundResource(gift
                ? R.drawable.bg_chat_bubble_gift
                : mine
                ? R.drawable.bg_chat_bubble_me
                : R.drawable.bg_chat_bubble_other);

        h.ivAvatar.setVisibility(mine ? View.GONE : View.VISIBLE);
        h.tvSender.setText(mine ? "You" : safe(e.senderName, "Player"));
        h.tvSender.setTextColor(mine ? 0xFFDFF0FF : 0xFFFFFFFF);

        // The avatar is loaded only for other players, because the user's own rows hide it.
        if (!mine) {
            loadAvatar(e.senderPhoto, h.ivAvatar);
        }

        if (gift) {
            h.tvGiftBadge.setVisibility(View.VISIBLE);
            h.tvGiftBadge.setText((safe(e.giftEmoji, "🎁") + " " + safe(e.giftName, "Gift")).trim());
            h.tvCoins.setVisibility(View.VISIBLE);
            // Negative or zero coin values both display as "+0".
            h.tvCoins.setText("+" + Math.max(0L, e.giftCoins));
            String recipient = e.recipientName == null || e.recipientName.trim().isEmpty()
                    ? "player"
                    : e.recipientName.trim();
            // The sender falls back to "Player" and the gift to "a gift", so a blank event reads
            // "Player sent a gift to player".
            h.tvBody.setText(safe(e.senderName, "Player") + " sent " + safe(e.giftName, "a gift") + " to " + recipient);
        } else {
            h.tvGiftBadge.setVisibility(View.GONE);
            h.tvCoins.setVisibility(View.GONE);
            h.tvBody.setText(safe(e.message, ""));
        }

        // The pattern gives 12-hour time such as "02:05 PM"; a zero or negative timestamp shows
        // "now".
        h.tvTime.setText(e.timestamp > 0
                ? DateFormat.format("hh:mm a", e.timestamp)
                : "now");

        // The rvGameChat id is reused only as a tag key that marks a view as already animated. The
        // tag stays with the view through recycling, so a reused view shows its next event without
        // the entrance animation.
        if (h.itemView.getTag(R.id.rvGameChat) == null) {
            h.itemView.setTag(R.id.rvGameChat, true);
            h.itemView.setAlpha(0f);
            h.itemView.setTranslationY(16f);
            // The delay grows 35 ms per position and is capped at position 6, so it is at most 210
            // ms; for example, position 3 waits 105 ms.
            h.itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(220)
                    .setStartDelay(Math.min(position, 6) * 35L)
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or contains only
     * whitespace.
     */
    private String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    static class VH extends RecyclerView.ViewHolder {
        LinearLayout rowRoot;
        View cardBubble;
        ImageView ivAvatar;
        TextView tvSender;
        TextView tvBody;
        TextView tvTime;
        TextView tvGiftBadge;
        TextView tvCoins;

        VH(@NonNull View itemView) {
            super(itemView);
            rowRoot = itemView.findViewById(R.id.rowEventRoot);
            cardBubble = itemView.findViewById(R.id.cardEventBubble);
            ivAvatar = itemView.findViewById(R.id.ivEventAvatar);
            tvSender = itemView.findViewById(R.id.tvEventSender);
            tvBody = itemView.findViewById(R.id.tvEventBody);
            tvTime = itemView.findViewById(R.id.tvEventTime);
            tvGiftBadge = itemView.findViewById(R.id.tvEventGiftBadge);
            tvCoins = itemView.findViewById(R.id.tvEventCoins);
        }
    }
}
