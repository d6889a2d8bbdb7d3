/*
 * Renders a list of Transaction records as wallet-history rows in a RecyclerView. Each bind fills
 * in a title built from the type and a cleaned-up note, a formatted date, a signed and coloured
 * amount, and an icon. Top-ups and withdrawals also get a status chip, and every row plays a short
 * fade-and-slide entrance. The type string drives all of this through four helpers, each with its
 * own list of known types, so a new type must be added to each one it should affect. The
 * constructor stores the caller's list as is, so the caller changes it and notifies the adapter.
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
import com.telrorix.king.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.VH> {

    private final List<Transaction> data;
    /**
     * One formatter is shared by all binds. It prints day, short month name, year and 12-hour time
     * with an AM/PM marker in the device locale, and t.date is read as epoch milliseconds.
     */
    private final SimpleDateFormat sdf =
            new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());

    public TransactionAdapter(List<Transaction> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        // Add a gap below each item
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (lp != null) {
            // Converts ten density-independent pixels to pixels, so a density of 2.0 gives a 20 px
            // gap and 1.5 gives 15 px after the cast truncates. The null check skips the gap when
            // the inflated view carries no layout params.
            lp.bottomMargin = (int)(parent.getResources().getDisplayMetrics().density * 10);
        }
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Transaction t = data.get(position);
        // A null entry returns before any view is touched. Each holder view is checked separately
        // below because findViewById yields null when the layout lacks that id.
        if (t == null) return;

        if (h.title != null) h.title.setText(prettyTitle(t));
        if (h.date != null) h.date.setText(sdf.format(new Date(t.date)));

        if (h.amount != null) {
            // isCredit decides both the sign and the colour. For example, type WIN with amount
            // 1500 shows "+1,500" in an English locale, while WITHDRAW with the same amount shows
            // "-1,500".
            boolean c = isCredit(t.type);
            h.amount.setText((c ? "+" : "-") + format(t.amount));
            h.amount.setTextColor(c ? 0xFF32D583 : 0xFFFF6B6B);
        }

        if (h.icon != null) h.icon.setImageResource(iconFor(t.type));

        // --- STATUS BADGE ---
        if (h.status != null) {
            bindStatus(h.status, t);
        }

        // Tasteful staggered entrance animation.
        h.itemView.setAlpha(0f);
        // Alpha and offset are reset on every bind, so a recycled holder starts hidden again
        // before animating in.
        h.itemView.setTranslationY(16f);
        // The delay grows by 30 ms per position and stops growing at position 6. Position 2 waits
        // 60 ms and position 10 waits 180 ms, so rows far down the list never wait longer than
        // that.
        h.itemView.animate().alpha(1f).translationY(0f)
                .setDuration(280)
                .setStartDelay(Math.min(position, 6) * 30L)
                .start();
    }

    /** Drive the status chip from the transaction's status + type.
     *  Only withdrawals and top-ups show a chip (PENDING, FAILED, or
     *  COMPLETED/SUCCESS); all other types hide it. */
    private void bindStatus(TextView statusView, Transaction t) {
        // Both strings are upper-cased with Locale.ROOT, so "withdraw" or "Add" also get a chip,
        // whereas the other helpers match exact spellings. A null type or status becomes empty.
        String type = t.type == null ? "" : t.type.toUpperCase(Locale.ROOT);
        String status = t.status == null ? "" : t.status.toUpperCase(Locale.ROOT);

        boolean showsStatus = "WITHDRAW".equals(type) || "ADD".equals(type);
        if (!showsStatus) {
            statusView.setVisibility(View.GONE);
            return;
        }
        statusView.setVisibility(View.VISIBLE);

        // Four in-progress spellings collapse into one PENDING label, and the next branch
        // collapses four failure spellings into FAILED.
        if ("PENDING".equals(status) || "PROCESSING".equals(status)
                || "AWAITING".equals(status) || "QUEUED".equals(status)) {
            statusView.setText("PENDING");
            statusView.setTextColor(0xFF1A1200);
            statusView.setBackgroundResource(R.drawable.bg_badge_popular);
        } else if ("FAILED".equals(status) || "REJECTED".equals(status)
                || "CANCELLED".equals(status) || "CANCELED".equals(status)) {
            statusView.setText("FAILED");
            statusView.setTextColor(0xFFFFFFFF);
            statusView.setBackgroundColor(0xFFB3261E);
        } else {
            // Any other status (or none) → treat as success
            statusView.setText("WITHDRAW".equals(type) ? "COMPLETED" : "SUCCESS");
            // The success label depends on the type: WITHDRAW rows read COMPLETED and ADD rows
            // read SUCCESS, even when the status is empty.
            statusView.setTextColor(0xFF003B1F);
            statusView.setBackgroundResource(R.drawable.bg_chip_win);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows and never asks to bind one.
        return data == null ? 0 : data.size();
    }

    /* ----------------------- Helpers ----------------------- */

    private String prettyTitle(Transaction t) {
        // A null note becomes empty before cleaning. Each known type, matched exactly, puts its
        // label before the cleaned note with a bullet separator, so WIN with note "Bonus coins"
        // gives "Match Won • coins". Unknown types show the note alone, or "Transaction" when the
        // note is empty.
        String n = t.note != null ? t.note : "";
        n = sanitizeNote(n);
        switch (t.type == null ? "" : t.type) {
            case "ADD":        return "Added Coins"     + (n.isEmpty() ? "" : " • " + n);
            case "WITHDRAW":   return "Withdraw"        + (n.isEmpty() ? "" : " • " + n);
            case "WIN":        return "Match Won"       + (n.isEmpty() ? "" : " • " + n);
            case "LOSS":       return "Match Lost"      + (n.isEmpty() ? "" : " • " + n);
            case "ENTRY":      return "Contest Entry"   + (n.isEmpty() ? "" : " • " + n);
            case "BONUS":      return "Daily Reward"    + (n.isEmpty() ? "" : " • " + n);
            case "SIGNUP":     return "Welcome Bonus"   + (n.isEmpty() ? "" : " • " + n);
            case "REFUND":     return "Refund"          + (n.isEmpty() ? "" : " • " + n);
            case "REF_BONUS":  return "Referral Bonus"  + (n.isEmpty() ? "" : " • " + n);
            default:           return n.isEmpty() ? "Transaction" : n;
        }
    }

    // Removes redundant phrases from the note before display
    private String sanitizeNote(String note) {
        if (note == null) return "";
        // The patterns run in order, each case-insensitive, and the result is trimmed. A note made
        // only of a removed phrase therefore ends up empty and the title drops its suffix. For
        // example, "Day 3 reward claimed" becomes "Day 3 reward".
        return note
                .replaceAll("(?i)\\s*—?\\s*play\\s*(?:matches|game)\\s*to\\s*convert.*$", "")
                .replaceAll("(?i)\\s*\\(\\s*play\\s*(?:matches|game)\\s*to\\s*convert.*?\\)", "")
                .replaceAll("(?i)\\s*—?\\s*₹\\d+\\s*bonus\\s*converted\\s*to\\s*real", "")
                .replaceAll("(?i)bonus\\s*coins", "coins")
                .replaceAll("(?i)Top-?up to coins\\s*", "Add Money")
                .replaceAll("(?i)One time signup bonus.*", "One time welcome bonus")
                .replaceAll("(?i)Day\\s+(\\d+)\\s+reward.*", "Day $1 reward")
                .trim();
    }

    /**
     * Exact, case-sensitive match; WITHDRAW, LOSS, ENTRY, GIFT_SENT and any null or unknown type
     * count as debits.
     */
    private boolean isCredit(String type) {
        // PACK_BONUS and GIFT_RECEIVED count as credits but have no title or icon of their own, so
        // they show the generic title and the gold coin.
        return "ADD".equals(type) || "WIN".equals(type) || "BONUS".equals(type)
                || "SIGNUP".equals(type) || "REF_BONUS".equals(type) || "REFUND".equals(type)
                || "PACK_BONUS".equals(type) || "GIFT_RECEIVED".equals(type);
    }

    private int iconFor(String type) {
        if (type == null) return R.drawable.ic_coin_gold;
        switch (type) {
            case "ADD":        return R.drawable.add_money_icon;
            case "WITHDRAW":   return R.drawable.withdraw_icon;
            case "WIN":        return R.drawable.match_win_icon;
            case "LOSS":       return R.drawable.match_lost_icon;
            case "ENTRY":      return R.drawable.contest_entry_icon;
            case "BONUS":
            case "REF_BONUS":  return R.drawable.ic_star_coin;
            // SIGNUP has no icon of its own and shares the default gold coin with null and unknown
            // types.
            case "SIGNUP":
            default:           return R.drawable.ic_coin_gold;
        }
    }

    private String format(long n) {
        // Grouping follows the device locale, so 1234567 prints as "1,234,567" in English and
        // "1.234.567" in German.
        return String.format(Locale.getDefault(), "%,d", n);
    }

    /**
     * Looks up the row's views once per inflated layout so binding does not repeat findViewById.
     * Any field stays null if its id is missing from the layout.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView title, date, amount, status;
        ImageView icon;

        VH(@NonNull View v) {
            super(v);
            title  = v.findViewById(R.id.tvTxnTitle);
            date   = v.findViewById(R.id.tvTxnDate);
            amount = v.findViewById(R.id.tvTxnAmount);
            status = v.findViewById(R.id.tvTxnStatus);
            icon   = v.findViewById(R.id.ivTxnIcon);
        }
    }
}
