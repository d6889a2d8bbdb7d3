/*
 * Shows the user's friends in a RecyclerView with name, referral code, level, online state and
 * avatar, and forwards row taps and the invite and remove buttons to a Listener. The row is shown
 * online when either the flag stored on the Friend or PresenceManager's live answer says so.
 * Stable ids derive from each friend's uid. Rows fade and slide in each time a holder is attached,
 * and every press plays a short scale bounce while the listener is called at once.
 */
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
import com.telrorix.king.utils.social.PresenceManager;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.VH> {

    public interface Listener {
        void onInvite(Friend f);
        void onRemove(Friend f);
        /**
         * Has an empty default, so hosts that only handle invite and remove need not implement it.
         */
        default void onTap(Friend f) {}
    }

    private final List<Friend> data;
    private final Listener listener;

    public FriendAdapter(List<Friend> data, Listener listener) {
        this.data = data;
        this.listener = listener;
        // Declared in the constructor, before any RecyclerView observes the adapter, which stable
        // ids require.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        Friend f = data.get(position);
        // The id follows the uid's hash, so a friend keeps its id when rows are reordered. A
        // friend without a uid falls back to its position, which changes as rows move.
        return f.uid != null ? f.uid.hashCode() : position;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Friend f = data.get(position);

        h.tvName.setText(f.name == null ? "Player" : f.name);
        h.tvCode.setText(f.referralCode == null || f.referralCode.isEmpty()
                ? "—" : f.referralCode);
        // Show at least level 1.
        h.tvLevel.setText("Lv " + Math.max(1L, f.level));

        // Online presence — the friend snapshot or the live presence state.
        boolean online = f.online || PresenceManager.isFriendOnline(f.uid);
        // Both online indicators are optional in the layout, hence the null checks. A missing one
        // is simply skipped.
        if (h.dotOnline != null)     h.dotOnline.setVisibility(online ? View.VISIBLE : View.GONE);
        if (h.tvOnlineBadge != null) h.tvOnlineBadge.setVisibility(online ? View.VISIBLE : View.GONE);

        loadAvatar(f.photoUrl, h.ivAvatar);

        // Listeners are reassigned on every bind and capture this bind's Friend, so a recycled
        // holder reports the friend it currently shows.
        h.itemView.setOnClickListener(v -> {
            tap(v);
            if (listener != null) listener.onTap(f);
        });
        h.btnInvite.setOnClickListener(v -> {
            tap(v);
            if (listener != null) listener.onInvite(f);
        });
        h.btnRemove.setOnClickListener(v -> {
            tap(v);
            if (listener != null) listener.onRemove(f);
        });
    }

    @Override
    public int getItemCount() { return data.size(); }

    /** Quick spring tap on a chip. */
    private void tap(View v) {
        // Cancelling first makes a rapid second tap restart from the current scale rather than
        // queue behind the first. The press shrinks to 92% over 80 ms and springs back over 140
        // ms.
        v.animate().cancel();
        v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                .start();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH h) {
        super.onViewAttachedToWindow(h);
        View v = h.itemView;
        // Fade + slide up on first show; resets correctly when recycled.
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationY(20f);
        v.animate().alpha(1f).translationY(0f).setDuration(260).start();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VH h) {
        super.onViewDetachedFromWindow(h);
        // Stopping here is enough because the next attach sets alpha and offset from scratch, so a
        // cut-short fade leaves no trace.
        h.itemView.animate().cancel();
    }

    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName, tvCode, tvLevel;
        ImageView btnInvite, btnRemove;
        View dotOnline;
        TextView tvOnlineBadge;

        VH(@NonNull View itemView) {
            super(itemView);
            ivAvatar  = itemView.findViewById(R.id.ivFriendAvatar);
            tvName    = itemView.findViewById(R.id.tvFriendName);
            tvCode    = itemView.findViewById(R.id.tvFriendCode);
            tvLevel   = itemView.findViewById(R.id.tvFriendLevel);
            btnInvite = itemView.findViewById(R.id.btnFriendInvite);
            btnRemove = itemView.findViewById(R.id.btnFriendRemove);
            dotOnline      = itemView.findViewById(R.id.dotFriendOnline);
            tvOnlineBadge  = itemView.findViewById(R.id.tvFriendOnlineBadge);
        }
    }
}
