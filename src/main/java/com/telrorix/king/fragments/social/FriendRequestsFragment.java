/*
 * Lists the signed-in user's incoming friend requests, newest first, and forwards accept and
 * decline to SocialHelper. onViewCreated builds the adapter over the fragment's own requests list.
 * It then attaches a live listener to SocialHelper.friendRequestsOf(myUid) that rebuilds that list
 * on every change. onDestroyView detaches the listener and the adapter. Results of accept and
 * decline are reported as toasts.
 */
package com.telrorix.king.fragments.social;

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
import com.telrorix.king.adapters.social.FriendRequestAdapter;
import com.telrorix.king.models.social.FriendRequest;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.social.SocialHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Social tab: incoming friend requests with accept and decline. */
public class FriendRequestsFragment extends Fragment {

    private View empty;
    private RecyclerView rv;

    private FriendRequestAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private final List<FriendRequest> requests = new ArrayList<>();

    private String myUid;
    private ValueEventListener requestsListener;

    public FriendRequestsFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_requests_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        rv = v.findViewById(R.id.rvFriendRequests);
        empty = v.findViewById(R.id.emptyRequests);

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Accept plays a click sound and decline does not. Both pass the uid from senderOf, and
        // both ignore taps once the fragment is detached.
        adapter = new FriendRequestAdapter(requests, new FriendRequestAdapter.Listener() {
            @Override public void onAccept(FriendRequest r) {
                if (!isAdded()) return;
                SoundManager.get(requireContext()).play("click");
                SocialHelper.acceptFriendRequest(senderOf(r), (ok, msg) -> report(ok, msg));
            }
            @Override public void onDecline(FriendRequest r) {
                if (!isAdded()) return;
                SocialHelper.declineFriendRequest(senderOf(r), (ok, msg) -> report(ok, msg));
            }
        });
        rv.setAdapter(adapter);
        toggleEmpty();

        myUid = FirebaseHelper.uid();
        // With no signed-in user no listener is attached, and the empty view set by toggleEmpty
        // stays visible.
        if (myUid == null) return;

        requestsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (!isAdded()) return;
                // Each snapshot holds the full current set of requests, so the list is rebuilt
                // from scratch. Children that do not map to FriendRequest are skipped, and each
                // kept request records its child key in r.key.
                requests.clear();
                for (DataSnapshot ds : snap.getChildren()) {
                    FriendRequest r = ds.getValue(FriendRequest.class);
                    if (r == null) continue;
                    r.key = ds.getKey();
                    requests.add(r);
                }
                // Newest first.
                Collections.sort(requests, (a, b) -> Long.compare(b.createdAt, a.createdAt));
                if (adapter != null) adapter.notifyDataSetChanged();
                toggleEmpty();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (isAdded()) SoundHelper.errorToast(requireContext(), "Requests load nahi hue");
            }
        };
        SocialHelper.friendRequestsOf(myUid).addValueEventListener(requestsListener);
    }

    /** Requests are stored under the sender's uid, so the key stands in for a missing fromUid. */
    private String senderOf(FriendRequest r) {
        return r.fromUid != null ? r.fromUid : r.key;
    }

    /**
     * Success shows msg as an info toast. Failure shows msg, or "Failed" when msg is null.
     * Callbacks that arrive after the fragment is detached are dropped.
     */
    private void report(boolean ok, String msg) {
        if (!isAdded()) return;
        if (ok) SoundHelper.infoToast(requireContext(), msg);
        else SoundHelper.errorToast(requireContext(), msg == null ? "Failed" : msg);
    }

    /**
     * Exactly one of the empty view and the list is visible, chosen by whether requests is empty.
     */
    private void toggleEmpty() {
        if (empty != null) empty.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
        if (rv != null) rv.setVisibility(requests.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener from the same reference it was added to, so snapshots stop arriving
        // after the view is gone. Clearing the adapter also makes the listener's redraw step skip.
        if (requestsListener != null && myUid != null) {
            SocialHelper.friendRequestsOf(myUid).removeEventListener(requestsListener);
        }
        requestsListener = null;
        if (rv != null) rv.setAdapter(null);
        adapter = null;
        super.onDestroyView();
    }
}
