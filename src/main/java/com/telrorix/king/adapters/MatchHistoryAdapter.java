/*
 * Turns MatchHistory records into history rows showing a result chip, the match type with the
 * player's rank, score, coins won or paid, opponents and a relative date. Each field access checks
 * for a null record, so a null entry renders as a loss with placeholder values. A WIN result comes
 * from result; any other chip comes from endReason, which falls back to result when it is null.
 */
package com.telrorix.king.adapters;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.models.MatchHistory;

import java.util.List;

public class MatchHistoryAdapter extends RecyclerView.Adapter<MatchHistoryAdapter.VH> {

    private final List<MatchHistory> data;

    public MatchHistoryAdapter(List<MatchHistory> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match_history, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        MatchHistory m = data.get(position);

        boolean won = m != null && "WIN".equalsIgnoreCase(m.result);
        // endReason takes precedence over result, so a result of LOSS with endReason QUIT shows a
        // QUIT chip.
        String reason = m == null ? "LOSS" : (m.endReason == null ? m.result : m.endReason);

        // --- Result chip ---
        String keyResult;
        // A win is decided by result alone. After that, QUIT and ELIMINATED (shown as "OUT") are
        // matched without regard to case, and everything else, including a null reason, becomes
        // LOSS.
        if (won)                                  keyResult = "WIN";
        else if ("QUIT".equalsIgnoreCase(reason))         keyResult = "QUIT";
        else if ("ELIMINATED".equalsIgnoreCase(reason))   keyResult = "OUT";
        else                                              keyResult = "LOSS";
        h.tvResult.setText(keyResult);
        h.tvResult.setTextColor(won ? 0xFF00E676 : 0xFFFF6B6B);
        h.tvResult.setBackgroundResource(won ? R.drawable.bg_chip_win : R.drawable.bg_chip_loss);
        h.ivIcon.setImageResource(won ? R.drawable.ic_trophy : R.drawable.ic_loss);

        // --- Line 1: match type + my rank ---
        String type = (m == null || m.matchType == null) ? "—" : m.matchType.toUpperCase();
        // The type is upper-cased and then every "V" is replaced, so "1v3" becomes "1 VS 3".
        StringBuilder typeStr = new StringBuilder(type.replace("V", " VS "));
        // The rank suffix appears only when both numbers are positive, giving for example "1 VS 3
        // ·  #2 of 4".
        if (m != null && m.myRank > 0 && m.totalPlayers > 0) {
            typeStr.append("  ·  #").append(m.myRank).append(" of ").append(m.totalPlayers);
        }
        h.tvType.setText(typeStr.toString());

        // --- Line 2: my score ---
        h.tvScore.setText("Score: " + (m == null ? 0 : m.score));

        // --- Right side: +prize / -entry ---
        long prize = m == null ? 0 : m.prize;
        long entry = m == null ? 0 : m.entryFee;
        // Wins show the prize as a gain, and every other outcome shows the entry fee as a loss,
        // for example "- 10".
        if (won) {
            h.tvAmount.setText("+ " + prize);
            h.tvAmount.setTextColor(0xFF00E676);
        } else {
            h.tvAmount.setText("- " + entry);
            h.tvAmount.setTextColor(0xFFFF6B6B);
        }

        // --- Line 3: opponent names ---
        StringBuilder opp = new StringBuilder();
        if (m != null && m.opponents != null) {
            for (int i = 0; i < m.opponents.size(); i++) {
                if (i > 0) opp.append(", ");
                opp.append(m.opponents.get(i));
            }
        }
        // A null or empty opponents list shows "Solo bot match"; otherwise the names are joined
        // with commas, as in "vs A, B".
        h.tvOpponents.setText(opp.length() == 0 ? "Solo bot match" : "vs " + opp);

        // --- Date ---
        long now = System.currentTimeMillis();
        long date = m == null ? now : m.date;
        // The time is measured against the current clock at minute resolution, so a match 90
        // seconds old reads about "1 minute ago", and a null record reads as now.
        h.tvDate.setText(DateUtils.getRelativeTimeSpanString(date, now, DateUtils.MINUTE_IN_MILLIS).toString());
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvResult, tvType, tvScore, tvAmount, tvOpponents, tvDate;
        ImageView ivIcon;

        VH(@NonNull View itemView) {
            super(itemView);
            tvResult    = itemView.findViewById(R.id.tvResult);
            tvType      = itemView.findViewById(R.id.tvType);
            tvScore     = itemView.findViewById(R.id.tvScore);
            tvAmount    = itemView.findViewById(R.id.tvAmount);
            tvOpponents = itemView.findViewById(R.id.tvOpponents);
            tvDate      = itemView.findViewById(R.id.tvDate);
            ivIcon      = itemView.findViewById(R.id.ivIcon);
        }
    }
}
