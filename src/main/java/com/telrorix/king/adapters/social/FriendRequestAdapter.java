/*
 * Lists incoming friend requests with sender name, referral code, relative time and avatar, and
 * hands accept and decline presses to a Listener. The adapter only reports the choice and never
 * changes the list itself. Rows slide and fade in on each attach, and buttons bounce on press
 * before the listener is called.
 */
package com.telrorix.king.adapters.social;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.models.social.FriendRequest;
import com.telrorix.king.utils.AvatarUtils;

import java.util.List;

public class FriendRequestAdapter extends RecyclerView.Adapter<FriendRequestAdapter.VH> {

    public interface Listener {
        void onAccept(FriendRequest r);
        void onDecline(FriendRequest r);
    }

    private final List<FriendRequest> data;
    private final Listener listener;

    public FriendRequestAdapter(List<FriendRequest> data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        FriendRequest f = data.get(position);
        // Prefers the request key, then the sender uid, then the position. A row therefore keeps
        // the same id across reorders as long as either string is present.
        if (f.key != null) return f.key.hashCode();
        if (f.fromUid != null) return f.fromUid.hashCode();
        return position;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_request, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        FriendRequest f = data.get(position);
        h.tvName.setText(f.fromName == null ? "Player" : f.fromName);
        h.tvCode.setText(f.fromReferralCode == null || f.fromReferralCode.isEmpty()
                ? "—" : f.fromReferralCode);
        // A missing or non-positive createdAt is shown as the current moment. The text is relative
        // at minute resolution, so a request made five minutes earlier reads "5 minutes ago". It
        // is computed only at bind time and does not advance until the row is bound again.
        long t = f.createdAt > 0 ? f.createdAt : System.currentTimeMillis();
        h.tvTime.setText(DateUtils.getRelativeTimeSpanString(
                t, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        loadAvatar(f.fromPhoto, h.ivAvatar);
        // Buttons themselves spring on tap, then the listener dispatches.
        h.btnAccept.setOnClickListener(v -> {
            // Each lambda captures this bind's request, so a recycled holder reports the request
            // it currently displays.
            tap(v);
            if (listener != null) listener.onAccept(f);
        });
        h.btnDecline.setOnClickListener(v -> {
            tap(v);
            if (listener != null) listener.onDecline(f);
        });
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH h) {
        super.onViewAttachedToWindow(h);
        View v = h.itemView;
        // Slide-fade in when the row first appears. Reset state because the
        // holder is recycled — without this re-binding can show stale alpha.
        v.animate().cancel();
        // The row starts 22 px lower and fully transparent, then returns to rest over 280 ms.
        v.setAlpha(0f);
        v.setTranslationY(22f);
        v.animate().alpha(1f).translationY(0f).setDuration(280).start();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VH h) {
        super.onViewDetachedFromWindow(h);
        // Cancelling on detach is enough because the next attach resets alpha and offset before
        // animating.
        h.itemView.animate().cancel();
    }

    @Override
    public int getItemCount() { return data.size(); }

    /** Quick spring tap on a button — small scale-down + bounce back so the
     *  press feels alive without delaying the click handler. */
    private void tap(View v) {
        // Cancelling first lets a quick second press restart from the current scale. The button
        // shrinks to 95% for 80 ms and returns over 140 ms.
        v.animate().cancel();
        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f)
                        .setDuration(140).start())
                .start();
    }

    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName, tvCode, tvTime;
        /**
         * Held as plain Views, so any clickable element with these ids works as a button.
         */
        View btnAccept, btnDecline;

        VH(@NonNull View itemView) {
            super(itemView);
            ivAvatar   = itemView.findViewById(R.id.ivReqAvatar);
            tvName     = itemView.findViewById(R.id.tvReqName);
            tvCode     = itemView.findViewById(R.id.tvReqCode);
            tvTime     = itemView.findViewById(R.id.tvReqTime);
            btnAccept  = itemView.findViewById(R.id.btnAcceptReq);
            btnDecline = itemView.findViewById(R.id.btnDeclineReq);
        }
    }
}
