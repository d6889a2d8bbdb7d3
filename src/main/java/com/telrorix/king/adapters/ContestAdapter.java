/*
 * Binds contest cards in a RecyclerView. Each card is coloured by the adapter-wide match type and
 * shows prize, entry fee, win chance, player counts and a target-score pill. setMatchType,
 * setTargetOverride and shufflePlayingCounts change shared state and then rebind every row through
 * notifyDataSetChanged. The "Playing" figure comes from playingCountFor, which uses playersJoined
 * when it is positive and otherwise a random number kept in a static cache. A tap on the card or
 * its entry button passes the contest to OnJoinListener, while the How To Play pill opens
 * HowToPlayActivity instead.
 */
package com.telrorix.king.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.HowToPlayActivity;
import com.telrorix.king.models.Contest;
import com.telrorix.king.utils.SoundManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ContestAdapter extends RecyclerView.Adapter<ContestAdapter.VH> {

    /**
     * The constructor stores the caller's list as it is, so changes to it show only after the
     * caller notifies the adapter.
     */
    private final List<Contest> data;
    private final OnJoinListener listener;
    /**
     * Picks the card background in onBindViewHolder; setMatchType ignores null, so a non-null type
     * stays in place.
     */
    private String matchType;

    /**
     * Static, so generated counts outlive any single adapter and are shared by every
     * ContestAdapter until shufflePlayingCounts clears them; keyed by contestId or by a composite
     * of contest fields.
     */
    private static final Map<String, Integer> FAKE_PLAYING_CACHE = new HashMap<>();
    private static final Random RNG = new Random();

    /** Target override: 0 = use each contest's own target score, 50 = force 50, 100 = force 100. */
    private int targetOverride = 0;

    public interface OnJoinListener {
        void onJoin(Contest contest);
    }

    public ContestAdapter(List<Contest> data, OnJoinListener listener, String matchType) {
        this.data = data;
        this.listener = listener;
        this.matchType = matchType;
    }

    public void setMatchType(String type) {
        if (type != null) {
            this.matchType = type;
            notifyDataSetChanged();
        }
    }

    /**
     * Force every card's target-score pill to 50 or 100. Pass 0 to restore
     * the value from each contest's target score.
     */
    public void setTargetOverride(int target) {
        // Any other value, for example 75, is stored as 0, so each card falls back to its own
        // target.
        this.targetOverride = (target == 50 || target == 100) ? target : 0;
        notifyDataSetChanged();
    }

    /** Re-roll fake "Playing" counts. Real playersJoined values are unchanged. */
    public void shufflePlayingCounts() {
        // Clearing the shared cache affects every ContestAdapter; the rebind that follows draws
        // new numbers for each contest with no joined players.
        FAKE_PLAYING_CACHE.clear();
        notifyDataSetChanged();
    }

    private int playingCountFor(Contest c) {
        // A real joined count always wins over a generated one, and it is not cached.
        if (c.playersJoined > 0) return c.playersJoined;
        // Without a contestId, contests with equal type, fee, prize and target share one key, such
        // as "1v1_10_18_100", and so show the same count.
        String key = (c.contestId != null && !c.contestId.isEmpty())
                ? c.contestId
                : (c.matchType + "_" + c.entryFee + "_" + c.prize + "_" + c.targetScore);
        Integer cached = FAKE_PLAYING_CACHE.get(key);
        if (cached == null) {
            cached = 100 + RNG.nextInt(501); // 100..600
            FAKE_PLAYING_CACHE.put(key, cached);
        }
        return cached;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contest_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Contest c = data.get(position);

        int bgRes;
        // Unrecognised types fall back to the same purple card as 1v2.
        switch (matchType) {
            case "1v1": bgRes = R.drawable.bg_match_card_gold;   break;
            case "1v2": bgRes = R.drawable.bg_match_card_purple; break;
            case "1v3": bgRes = R.drawable.bg_match_card_pink;   break;
            case "1v4": bgRes = R.drawable.bg_match_card_teal;   break;
            default:    bgRes = R.drawable.bg_match_card_purple; break;
        }
        h.cardRoot.setBackgroundResource(bgRes);

        h.tvPrize.setText(String.valueOf(c.prize));
        h.tvEntry.setText(String.valueOf(c.entryFee));
        h.tvWinPct.setText("Win " + c.winChance + "%");
        h.tvMax.setText(c.maxPlayers + " Players");

        int playingCount = playingCountFor(c);
        h.tvPlayers.setText(playingCount + " Playing");

        h.tvMin.setText("Min Prize ₹" + (c.prize / 2));

        // findViewById returns null when the inflated layout has no view with that id, so optional
        // views are checked before use.
        if (h.tvTargetBadge != null) {
            // A valid override takes precedence; otherwise a contest target of 50 or 100 is shown,
            // and any other value, such as 0 or 75, is shown as 100.
            int t = (targetOverride == 50 || targetOverride == 100) ? targetOverride
                    : ((c.targetScore == 50 || c.targetScore == 100) ? c.targetScore : 100);
            h.tvTargetBadge.setText("First to " + t);
            h.tvTargetBadge.setVisibility(View.VISIBLE);
        }

        // Wire the whole "How To Play" pill as a navigation tap target. Stop its click
        // from bubbling up to the card root, which would otherwise trigger onJoin.
        if (h.layoutHowToPlay != null) {
            // System click sounds are off, so a tap plays only the SoundManager "click" sound and
            // not two sounds.
            h.layoutHowToPlay.setSoundEffectsEnabled(false);
            h.layoutHowToPlay.setOnClickListener(v -> {
                Context ctx = v.getContext();
                try { SoundManager.get(ctx).play("click"); } catch (Throwable ignored) {}
                Intent i = new Intent(ctx, HowToPlayActivity.class);
                // NEW_TASK lets startActivity work from a non-Activity context, and CLEAR_TOP
                // brings an existing HowToPlayActivity forward and removes the screens above it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try { ctx.startActivity(i); } catch (Throwable ignored) {}
            });
        }

        // The lambda captures this row's contest, and every bind installs a new listener, so a
        // recycled view joins the contest it now shows.
        View.OnClickListener joinListener = v -> { if (listener != null) listener.onJoin(c); };
        h.itemView.setOnClickListener(joinListener); // tapping anywhere on the card joins
        if (h.btnEntry != null) h.btnEntry.setOnClickListener(joinListener); // keep explicit button working
    }

    @Override
    public int getItemCount() { return data.size(); }

    /* ================== ViewHolder ================== */
    static class VH extends RecyclerView.ViewHolder {
        View cardRoot;
        TextView tvPrize, tvEntry, tvWinPct, tvMax, tvPlayers, tvMin;
        View btnEntry;
        TextView tvTargetBadge;
        View layoutHowToPlay;

        VH(@NonNull View v) {
            super(v);
            cardRoot = v.findViewById(R.id.layoutContestCard);
            tvPrize = v.findViewById(R.id.tvPrizeAmount);
            tvEntry = v.findViewById(R.id.tvEntryFee);
            tvWinPct = v.findViewById(R.id.tvWinPercent);
            tvMax = v.findViewById(R.id.tvMaxEntries);
            tvPlayers = v.findViewById(R.id.tvPlayersPlaying);
            tvMin = v.findViewById(R.id.tvMinPrize);
            btnEntry = v.findViewById(R.id.layoutEntryBtn);
            tvTargetBadge = v.findViewById(R.id.tvTargetScoreBadge);
            layoutHowToPlay = v.findViewById(R.id.layoutHowToPlay);
        }
    }
}
