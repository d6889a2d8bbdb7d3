/*
 * Shows live game rooms open for spectating, filling each row from a WatchGameRoom with fallback
 * text for any missing field. Both a row tap and the watch button call Listener.onWatch with that
 * room. Item ids come from the game code when one is set, which keeps rows stable as the list
 * updates. Rows fade and slide up on each attach, and the animation is cancelled on detach.
 */
package com.telrorix.king.adapters.social;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.models.social.WatchGameRoom;

import java.util.List;

public class WatchGameAdapter extends RecyclerView.Adapter<WatchGameAdapter.Holder> {

    public interface Listener {
        void onWatch(WatchGameRoom room);
    }

    /**
     * Kept by reference, so the caller changes this list and notifies the adapter; count and
     * binding read it directly.
     */
    private final List<WatchGameRoom> data;
    private final Listener listener;

    public WatchGameAdapter(List<WatchGameRoom> data, Listener listener) {
        this.data = data;
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        WatchGameRoom r = data.get(position);
        // A non-empty code gives its hash as the id, otherwise the position is used; a code of
        // only spaces still gets a hash id here, while binding shows it as pending.
        if (r.gameCode != null && !r.gameCode.isEmpty()) return r.gameCode.hashCode();
        return position;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watch_game, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        WatchGameRoom room = data.get(position);

        // Trimming makes a code of only whitespace show "Code pending", just like null.
        h.tvCode.setText(room.gameCode == null || room.gameCode.trim().isEmpty()
                ? "Code pending"
                : "Code " + room.gameCode);

        // Any value is upper-cased as is, e.g. "1v3" becomes "1V3"; only null falls back to "1V1".
        h.tvType.setText(room.matchType == null ? "1V1" : room.matchType.toUpperCase());

        // A non-blank summary wins; otherwise the count is shown, e.g. 4 gives "4 players live".
        String playersLine = (room.playersSummary == null || room.playersSummary.trim().isEmpty())
                ? room.playersCount + " players live"
                : room.playersSummary;
        h.tvPlayers.setText(playersLine);

        h.tvTurn.setText(room.currentTurnName == null || room.currentTurnName.trim().isEmpty()
                ? "Turn updating…"
                : "Current turn: " + room.currentTurnName);

        h.tvMeta.setText("Players " + room.playersCount + " • Entry " + room.entryFee + " • Prize " + room.prize);
        h.tvState.setText(room.stateLabel == null ? "Live spectator mode" : room.stateLabel);
        // The same fixed colour is set on every bind, whatever stateLabel says.
        h.tvState.setTextColor(Color.parseColor("#22D17B"));
        h.tvAction.setText(room.actionLabel == null ? "Watch Live" : room.actionLabel);

        // One listener serves the button and the whole row, and it captures the room bound at this
        // moment, so a tap always reports the room from the latest bind.
        View.OnClickListener click = v -> {
            if (listener != null) listener.onWatch(room);
        };
        h.btnWatch.setOnClickListener(click);
        h.itemView.setOnClickListener(click);
    }
    @Override
    public void onViewAttachedToWindow(@NonNull Holder h) {
        super.onViewAttachedToWindow(h);
        View v = h.itemView;
        // Cancels any earlier animation, then starts the row 18 px low and transparent and settles
        // it over 240 ms, on every attach.
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationY(18f);
        v.animate().alpha(1f).translationY(0f).setDuration(240).start();
    }
    @Override
    public void onViewDetachedFromWindow(@NonNull Holder h) {
        super.onViewDetachedFromWindow(h);
        // Stops an unfinished entry animation once the row leaves the window.
        h.itemView.animate().cancel();
    }
    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Final fields are looked up once per inflated row and reused on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView tvCode, tvType, tvPlayers, tvTurn, tvMeta, tvState, tvAction;
        final View btnWatch;

        Holder(@NonNull View itemView) {
            super(itemView);
            tvCode = itemView.findViewById(R.id.tvWgCode);
            tvType = itemView.findViewById(R.id.tvWgType);
            tvPlayers = itemView.findViewById(R.id.tvWgPlayers);
            tvTurn = itemView.findViewById(R.id.tvWgTurn);
            tvMeta = itemView.findViewById(R.id.tvWgMeta);
            tvState = itemView.findViewById(R.id.tvWgState);
            tvAction = itemView.findViewById(R.id.tvWgAction);
            btnWatch = itemView.findViewById(R.id.btnWgWatch);
        }
    }
}
