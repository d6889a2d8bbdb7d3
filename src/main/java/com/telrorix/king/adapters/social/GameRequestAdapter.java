/*
 * Shows custom-contest invitations in a RecyclerView, drawing each row one of two ways depending
 * on whether the contest's hostUid equals the current user id from FirebaseHelper. The caller
 * supplies the list and a Listener. Binding reads one GameRequest and wires the two buttons: the
 * primary button starts or joins the contest, and the secondary one cancels or declines it. Stable
 * ids let RecyclerView track rows across updates. Rows fade and slide in on each attach, and any
 * running animation is cancelled on detach.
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
import com.telrorix.king.models.social.GameRequest;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.FirebaseHelper;

import java.util.List;

public class GameRequestAdapter extends RecyclerView.Adapter<GameRequestAdapter.VH> {

    /**
     * A host only ever receives onStartAsHost and onCancelAsHost, and a guest only onJoin and
     * onDecline, because each button's click routes on the host check made at bind time.
     */
    public interface Listener {
        void onJoin(GameRequest g);
        void onDecline(GameRequest g);
        void onStartAsHost(GameRequest g);
        void onCancelAsHost(GameRequest g);
    }

    /**
     * Kept by reference, so the caller edits this list and then notifies the adapter; getItemCount
     * and binding read it directly.
     */
    private final List<GameRequest> data;
    private final Listener listener;

    public GameRequestAdapter(List<GameRequest> data, Listener listener) {
        this.data = data; this.listener = listener;
        // RecyclerView only allows this before the adapter has observers; getItemId then supplies
        // the ids.
        setHasStableIds(true);
    }

    /**
     * Uses contestId's hash first, then key's hash, and the position only when both are null; e.g.
     * contestId null with key set gives key.hashCode() widened to long.
     */
    @Override public long getItemId(int pos) {
        GameRequest g = data.get(pos);
        if (g.contestId != null) return g.contestId.hashCode();
        if (g.key != null) return g.key.hashCode();
        return pos;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game_request, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        GameRequest g = data.get(position);
        // Computed once per bind and captured by both click lambdas, so a row switches roles only
        // on rebind; a null hostUid always means guest mode.
        boolean iAmHost = g.hostUid != null && g.hostUid.equals(FirebaseHelper.uid());

        if (iAmHost) {
            h.tvHost.setText("Your custom contest");
            h.tvSubtitle.setText("Tap Start when enough friends have joined");
            h.tvHostBadge.setVisibility(View.VISIBLE);
            h.tvJoinLabel.setText("Start Match");
            h.btnJoin.setBackgroundResource(R.drawable.bg_btn_invite);
        } else {
            h.tvHost.setText((g.hostName == null ? "A friend" : g.hostName) + " invited you");
            h.tvSubtitle.setText("Custom contest — real players only");
            h.tvHostBadge.setVisibility(View.GONE);
            // A paid contest with entryFee 50 reads "Join (₹50)"; a free one reads "Join Free".
            h.tvJoinLabel.setText(g.freePlay ? "Join Free"
                    : "Join (\u20B9" + g.entryFee + ")");
            h.btnJoin.setBackgroundResource(R.drawable.bg_btn_accept);
        }

        h.tvType.setText(prettyType(g.matchType));
        h.tvEntry.setText(g.freePlay ? "FREE" : String.valueOf(g.entryFee));
        // In free play the entry reads "FREE" and the prize a dash, whatever the stored numbers
        // are.
        h.tvPrize.setText(g.freePlay ? "—" : String.valueOf(g.prize));
        h.tvJoined.setText(g.joinedCount + "/" + g.maxPlayers);

        loadAvatar(g.hostPhoto, h.ivAvatar);

        // The press animation plays even with no listener; the null check only skips the callback.
        h.btnJoin.setOnClickListener(v -> { tap(v); if (listener == null) return;
            if (iAmHost) listener.onStartAsHost(g);
            else listener.onJoin(g); });
        h.btnDecline.setOnClickListener(v -> { tap(v); if (listener == null) return;
            if (iAmHost) listener.onCancelAsHost(g);
            else listener.onDecline(g); });
    }

    /**
     * Matching is case-sensitive on lower-case codes, so null, "1v1", an upper-case "1V2" or
     * anything else shows "1V1".
     */
    private String prettyType(String t) {
        if (t == null) return "1V1";
        switch (t) {
            case "1v2": return "1V2";
            case "1v3": return "1V3";
            case "1v4": return "1V4";
            default: return "1V1";
        }
    }

    @Override public int getItemCount() { return data.size(); }

    private void tap(View v) {
        // Cancelling first makes repeated taps restart from the current scale; the view shrinks to
        // 95% over 80 ms and then returns over 140 ms.
        v.animate().cancel();
        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80)
                .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
    }
    @Override
    public void onViewAttachedToWindow(@NonNull VH h) {
        super.onViewAttachedToWindow(h);
        View v = h.itemView;
        // Runs on every attach, including rows scrolled back into view: the row starts 24 px low
        // and transparent and settles over 300 ms, after any earlier animation is cancelled.
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationY(24f);
        v.animate().alpha(1f).translationY(0f).setDuration(300).start();
    }
    @Override
    public void onViewDetachedFromWindow(@NonNull VH h) {
        super.onViewDetachedFromWindow(h);
        // Stops an unfinished entry or press animation once the row leaves the window.
        h.itemView.animate().cancel();
    }
    /**
     * Looks each child view up once per inflated row so that binding never searches the layout
     * again.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView ivAvatar; TextView tvHost, tvSubtitle, tvType, tvEntry, tvPrize, tvJoined;
        TextView tvJoinLabel, tvHostBadge; View btnJoin, btnDecline;
        VH(View v) { super(v);
            ivAvatar = v.findViewById(R.id.ivGrAvatar);
            tvHost = v.findViewById(R.id.tvGrHostName);
            tvSubtitle = v.findViewById(R.id.tvGrSubtitle);
            tvType = v.findViewById(R.id.tvGrType);
            tvEntry = v.findViewById(R.id.tvGrEntry);
            tvPrize = v.findViewById(R.id.tvGrPrize);
            tvJoined = v.findViewById(R.id.tvGrJoined);
            tvJoinLabel = v.findViewById(R.id.tvGrJoinLabel);
            tvHostBadge = v.findViewById(R.id.tvGrHostBadge);
            btnJoin = v.findViewById(R.id.btnGrJoin);
            btnDecline = v.findViewById(R.id.btnGrDecline);
        }
    }
    private void loadAvatar(String photo, ImageView target) {
        AvatarUtils.loadAvatar(target, photo);
    }
}
