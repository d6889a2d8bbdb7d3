/*
 * Shows custom-contest invites sent to the signed-in user, together with that user's own open
 * contests, in one list sorted newest first. Two live listeners feed separate lists. invites comes
 * from SocialHelper.gameRequestsOf(myUid), and hosted comes from customContests filtered by
 * hostUid, keeping only STATUS_OPEN entries. After either list is refilled, read rebuilds the
 * merged requests list the adapter shows, and starts a one-off read of each contest's joined
 * children to set joinedCount. Row actions join, decline, start or cancel through
 * CustomContestHelper; joining and starting open CustomContestWaitingActivity.
 */
package com.telrorix.king.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.social.CustomContestWaitingActivity;
import com.telrorix.king.adapters.social.GameRequestAdapter;
import com.telrorix.king.models.social.GameRequest;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SkillGameConfig;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.social.CustomContestHelper;
import com.telrorix.king.utils.social.SocialHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Social tab: custom-contest invites, and the host's own open contests as rows that start or
 * cancel the contest.
 */
public class GameRequestsFragment extends Fragment {

    private View empty;
    private RecyclerView rv;

    private GameRequestAdapter adapter;
    /**
     * requests is the merged list bound to the adapter. invites and hosted keep the latest
     * snapshot of each source, so either listener can rebuild the merge without waiting for the
     * other.
     */
    private final List<GameRequest> requests = new ArrayList<>();
    private final List<GameRequest> invites = new ArrayList<>();
    private final List<GameRequest> hosted = new ArrayList<>();
    /**
     * Contest ids with a join call still pending, so repeated taps on one invite start only one
     * join.
     */
    private final Set<String> joiningInFlight = new HashSet<>();

    private String myUid;
    private ValueEventListener requestsListener, hostedListener;

    public GameRequestsFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_game_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        rv = v.findViewById(R.id.rvGameRequests);
        empty = v.findViewById(R.id.emptyGameReq);

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new GameRequestAdapter(requests, new GameRequestAdapter.Listener() {
            @Override public void onJoin(GameRequest g) { join(g); }
            @Override public void onDecline(GameRequest g) {
                CustomContestHelper.declineGameRequest(g.contestId, (ok, msg) -> report(ok, msg));
            }
            // Starting as host only opens the waiting room with is_host true. No join call is
            // made.
            @Override public void onStartAsHost(GameRequest g) { openWaitingRoom(g.contestId, true); }
            @Override public void onCancelAsHost(GameRequest g) {
                CustomContestHelper.cancelContest(g.contestId, (ok, msg) -> report(ok, msg));
            }
        });
        rv.setAdapter(adapter);
        toggleEmpty();

        myUid = FirebaseHelper.uid();
        // With no signed-in user neither listener is attached and the empty view stays.
        if (myUid == null) return;

        requestsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (!isAdded()) return;
                // Invites are read with openOnly false, so they are kept whatever their status.
                read(snap, invites, false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (isAdded()) SoundHelper.errorToast(requireContext(), "Game requests load nahi hue");
            }
        };
        SocialHelper.gameRequestsOf(myUid).addValueEventListener(requestsListener);

        // The host gets no request of their own, so their open contests are read from
        // customContests.
        hostedListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (isAdded()) read(snap, hosted, true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        };
        // orderByChild with equalTo limits the query to contests whose hostUid equals this user's
        // uid.
        SocialHelper.customContests().orderByChild("hostUid").equalTo(myUid)
                .addValueEventListener(hostedListener);
    }

    private void read(DataSnapshot snap, List<GameRequest> into, boolean openOnly) {
        into.clear();
        for (DataSnapshot ds : snap.getChildren()) {
            GameRequest g = ds.getValue(GameRequest.class);
            // Children that do not map to GameRequest are skipped. With openOnly set, any status
            // other than STATUS_OPEN, including null, is dropped.
            if (g == null || (openOnly && !SocialHelper.STATUS_OPEN.equals(g.status))) continue;
            g.key = ds.getKey();
            // Requests are stored under the contest id.
            if (g.contestId == null) g.contestId = g.key;
            into.add(g);
        }
        // Hosted rows are added before invites, but the sort below decides the final order. For
        // example, a hosted contest at createdAt 100 ends up below an invite at 300.
        requests.clear();
        requests.addAll(hosted);
        requests.addAll(invites);
        // Every rebuild starts a fresh count read for every row, so a change in either source
        // re-reads the joined counts of all rows.
        for (GameRequest g : requests) loadJoinedCount(g);
        // Newest first.
        Collections.sort(requests, (a, b) -> Long.compare(b.createdAt, a.createdAt));
        if (adapter != null) adapter.notifyDataSetChanged();
        toggleEmpty();
    }

    private void loadJoinedCount(GameRequest g) {
        SocialHelper.customContest(g.contestId).child("joined").get().addOnCompleteListener(t -> {
            if (!t.isSuccessful() || t.getResult() == null) return;
            // joinedCount is the number of children under the contest's joined node. Three joined
            // entries give a count of 3.
            g.joinedCount = (int) t.getResult().getChildrenCount();
            // The row may be gone if the list was rebuilt meanwhile.
            int idx = requests.indexOf(g);
            if (idx >= 0 && adapter != null && isAdded()) adapter.notifyItemChanged(idx);
        });
    }

    private void join(GameRequest g) {
        if (!isAdded()) return;
        String contestId = g.contestId;
        // A second tap on the same contest while its join is pending only shows a notice.
        if (joiningInFlight.contains(contestId)) {
            SoundHelper.infoToast(requireContext(), "Already joining…");
            return;
        }
        // Paid entry, meaning freePlay is false and entryFee is above 0, is refused while
        // isSelfExcluded reports true. Free or zero-fee contests still go through.
        if (!g.freePlay && g.entryFee > 0 && SkillGameConfig.isSelfExcluded(requireContext())) {
            SoundHelper.errorToast(requireContext(), "Real-money play is paused while you are self-excluded");
            return;
        }
        joiningInFlight.add(contestId);
        SoundManager.get(requireContext()).play("click");

        CustomContestHelper.joinContest(contestId, (ok, message) -> {
            // The id is released before the isAdded check, so a callback that arrives after the
            // view is gone still clears it.
            joiningInFlight.remove(contestId);
            if (!isAdded()) return;
            if (ok) {
                SoundManager.get(requireContext()).play("match");
                openWaitingRoom(contestId, false);
            } else {
                SoundHelper.errorToast(requireContext(), message == null ? "Join failed" : message);
            }
        });
    }

    private void openWaitingRoom(String contestId, boolean asHost) {
        if (!isAdded()) return;
        Intent i = new Intent(requireContext(), CustomContestWaitingActivity.class);
        // The waiting room receives the contest id, the host flag, and spectator_only false, which
        // opens it as a participant.
        i.putExtra("contest_id", contestId);
        i.putExtra("is_host", asHost);
        i.putExtra("spectator_only", false);
        startActivity(i);
    }

    /**
     * Success shows msg as an info toast. Failure shows msg, or "Failed" when msg is null. Nothing
     * is shown once the fragment is detached.
     */
    private void report(boolean ok, String msg) {
        if (!isAdded()) return;
        if (ok) SoundHelper.infoToast(requireContext(), msg);
        else SoundHelper.errorToast(requireContext(), msg == null ? "Failed" : msg);
    }

    /**
     * Exactly one of the empty view and the list is visible, chosen by whether the merged list is
     * empty.
     */
    private void toggleEmpty() {
        if (empty != null) empty.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
        if (rv != null) rv.setVisibility(requests.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Detaches the listeners and the adapter when the view goes away. Joined-count reads still
        // pending afterwards skip their redraw because the adapter is null.
        if (requestsListener != null && myUid != null) {
            SocialHelper.gameRequestsOf(myUid).removeEventListener(requestsListener);
        }
        if (hostedListener != null) SocialHelper.customContests().removeEventListener(hostedListener);
        requestsListener = null;
        hostedListener = null;
        if (rv != null) rv.setAdapter(null);
        adapter = null;
        super.onDestroyView();
    }
}
