/*
 * Lists user search hits with name, referral code, stats and avatar, and passes row taps and
 * add-button taps to a Listener. Each item view plays a staggered fade-in only once, which a view
 * tag tracks across recycling. Both taps also play a short shrink-and-return press animation.
 */
package com.telrorix.king.adapters.social;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.social.SocialHelper;

import java.util.List;

public class UserHitAdapter extends RecyclerView.Adapter<UserHitAdapter.VH> {

    public interface Listener {
        void onTap(SocialHelper.UserHit u);
        void onAdd(SocialHelper.UserHit u);
    }

    private final List<SocialHelper.UserHit> data;
    private final Listener listener;

    public UserHitAdapter(List<SocialHelper.UserHit> data, Listener listener) {
        this.data = data; this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_hit, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        SocialHelper.UserHit u = data.get(position);
        // A null name shows "Player", and a null or empty referral code shows a dash.
        h.tvName.setText(u.name == null ? "Player" : u.name);
        h.tvCode.setText((u.referralCode == null || u.referralCode.isEmpty()) ? "—" : u.referralCode);
        // Level is floored at 1, so level 0 reads "Lv 1"; level 5 with 12 wins and 30 matches
        // gives "Lv 5  •  12 wins  •  30 matches".
        String stats = "Lv " + Math.max(1L, u.level) + "  •  "
                + u.matchesWon + " wins  •  " + u.totalMatches + " matches";
        h.tvStats.setText(stats);

        loadAvatar(u.photoUrl, h.ivAvatar);
        animateIn(h.itemView, position);
        h.itemView.setOnClickListener(v -> { tap(v); if (listener != null) listener.onTap(u); });
        h.btnAdd.setOnClickListener(v -> { tap(v); if (listener != null) listener.onAdd(u); });
    }
    @Override public int getItemCount() { return data.size(); }
    private void tap(View v) {
        // The delay is reset to 0 because a view's ViewPropertyAnimator keeps its settings, and
        // the item view's animator still carries the stagger from animateIn, which would otherwise
        // hold back the press feedback.
        v.animate().scaleX(0.94f).scaleY(0.94f).setStartDelay(0).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
    }

    // A tag marks views that have already played the entry animation
    private void animateIn(View v, int position) {
        // The tag stays on the view through recycling, so a reused holder never replays the entry;
        // the id serves only as a tag key.
        if (v.getTag(R.id.tvHitName) != null) return;
        v.setTag(R.id.tvHitName, true);
        v.setAlpha(0f);
        v.setTranslationY(20f);
        // The delay grows 35 ms per adapter position, so a fresh view first bound at position 40
        // waits 1.4 s before appearing.
        v.animate().alpha(1f).translationY(0f)
                .setStartDelay(position * 35L)
                .setDuration(260).start();
    }
    static class VH extends RecyclerView.ViewHolder {
        ImageView ivAvatar, btnAdd;
        TextView tvName, tvCode, tvStats;
        VH(View v) {
            super(v);
            ivAvatar = v.findViewById(R.id.ivHitAvatar);
            tvName = v.findViewById(R.id.tvHitName);
            tvCode = v.findViewById(R.id.tvHitCode);
            tvStats = v.findViewById(R.id.tvHitStats);
            btnAdd = v.findViewById(R.id.btnHitAdd);
        }
    }
    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }
}
