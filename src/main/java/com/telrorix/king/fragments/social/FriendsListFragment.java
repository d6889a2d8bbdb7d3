/*
 * Shows the signed-in user's friends with live online state, plus actions to invite to a custom
 * contest, remove, or open a profile. A value listener on SocialHelper.friendsOf(myUid) rebuilds
 * the friends list from its child keys. A separate one-off read of each friend's user record then
 * fills in that Friend and redraws only its row. A PresenceManager UI listener flips online flags
 * on matching rows between rebuilds. Both listeners are registered in onViewCreated and removed in
 * onDestroyView, and all three paths write into the single friends list the adapter shows.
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
import com.telrorix.king.activitiys.social.CreateCustomContestActivity;
import com.telrorix.king.adapters.social.FriendAdapter;
import com.telrorix.king.models.social.Friend;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.social.PresenceManager;
import com.telrorix.king.utils.social.SocialHelper;
import com.telrorix.king.utils.social.UserProfileDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/** Social tab: the friends list with online state, invite, remove and profile. */
public class FriendsListFragment extends Fragment {

    private View empty;
    private RecyclerView rv;

    private FriendAdapter adapter;
    /**
     * Shared by the adapter, the friends listener, the profile reads and the presence listener; it
     * is refilled in place.
     */
    private final List<Friend> friends = new ArrayList<>();

    private String myUid;
    private ValueEventListener friendsListener;
    /**
     * Kept so that the same listener instance can be unregistered in onDestroyView.
     */
    private PresenceManager.PresenceListener presenceListener;

    public FriendsListFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_friends_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        rv = v.findViewById(R.id.rvFriends);
        empty = v.findViewById(R.id.emptyFriends);

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new FriendAdapter(friends, new FriendAdapter.Listener() {
            @Override public void onInvite(Friend f) { invite(f); }
            @Override public void onRemove(Friend f) { remove(f); }
            // A row without a uid does nothing when tapped.
            @Override public void onTap(Friend f) {
                if (isAdded() && f.uid != null) UserProfileDialog.show(requireContext(), f.uid);
            }
        });
        rv.setAdapter(adapter);
        toggleEmpty();

        myUid = FirebaseHelper.uid();
        // With no signed-in user neither listener is registered and the empty view stays.
        if (myUid == null) return;

        // Presence changes only flip the online flag of the matching row.
        presenceListener = (uid, online) -> {
            if (!isAdded() || adapter == null) return;
            // Scans every row instead of stopping at the first match, so duplicate uids are all
            // updated. A null uid matches no row.
            for (int i = 0; i < friends.size(); i++) {
                Friend f = friends.get(i);
                if (uid != null && uid.equals(f.uid)) {
                    f.online = online;
                    adapter.notifyItemChanged(i);
                }
            }
        };
        // When PresenceManager.get() is null no presence listener is registered, so online state
        // comes only from the profile reads.
        if (PresenceManager.get() != null) PresenceManager.get().addUiListener(presenceListener);

        attachFriends();
    }

    private void attachFriends() {
        friendsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                if (!isAdded()) return;
                friends.clear();
                for (DataSnapshot ds : snap.getChildren()) {
                    Friend f = ds.getValue(Friend.class);
                    // A child that does not map to Friend still gets an empty Friend, so every key
                    // under the friends node produces a row.
                    if (f == null) f = new Friend();
                    // uid and the profile fields are not stored under friends/, so they are
                    // filled from the key and from users/{friend}.
                    f.uid = ds.getKey();
                    friends.add(f);
                    // The profile read is asynchronous, so the row first appears with unfilled
                    // fields and is redrawn when the read completes.
                    loadProfile(f);
                }
                if (adapter != null) adapter.notifyDataSetChanged();
                toggleEmpty();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (isAdded()) SoundHelper.errorToast(requireContext(), "Friends load nahi hue");
            }
        };
        SocialHelper.friendsOf(myUid).addValueEventListener(friendsListener);
    }

    private void loadProfile(Friend f) {
        if (f.uid == null) return;
        // A failed or empty read leaves the Friend as it was.
        FirebaseHelper.user(f.uid).get().addOnCompleteListener(t -> {
            if (!t.isSuccessful() || t.getResult() == null) return;
            DataSnapshot u = t.getResult();
            String name = u.child("name").getValue(String.class);
            String photo = u.child("photoUrl").getValue(String.class);
            Long level = u.child("level").getValue(Long.class);
            Long coins = u.child("coins").getValue(Long.class);
            Boolean online = u.child(PresenceManager.NODE_PRESENCE).child(PresenceManager.KEY_ONLINE).getValue(Boolean.class);
            // Missing values fall back to "Player", an empty photo, level 1, 0 coins and offline.
            // The online state is read from the presence child of the user record.
            f.name = name == null ? "Player" : name;
            f.photoUrl = photo == null ? "" : photo;
            f.level = level == null ? 1L : level;
            f.coins = coins == null ? 0L : coins;
            f.online = online != null && online;
            // The row may be gone if the list was rebuilt meanwhile.
            int idx = friends.indexOf(f);
            if (idx >= 0 && adapter != null && isAdded()) adapter.notifyItemChanged(idx);
        });
    }

    /**
     * Opens contest creation with this friend's uid in EXTRA_PRESELECT_UID. A friend without a uid
     * is ignored.
     */
    private void invite(Friend f) {
        if (!isAdded() || f.uid == null) return;
        SoundManager.get(requireContext()).play("click");
        Intent i = new Intent(requireContext(), CreateCustomContestActivity.class);
        i.putExtra(CreateCustomContestActivity.EXTRA_PRESELECT_UID, f.uid);
        startActivity(i);
    }

    /**
     * Removal is requested at once, with no confirmation step. Success shows the cancel-style
     * toast; failure shows msg, or "Failed" when msg is null.
     */
    private void remove(Friend f) {
        if (!isAdded() || f.uid == null) return;
        SocialHelper.removeFriend(f.uid, (ok, msg) -> {
            if (!isAdded()) return;
            if (ok) SoundHelper.cancelToast(requireContext(), msg);
            else SoundHelper.errorToast(requireContext(), msg == null ? "Failed" : msg);
        });
    }

    private void toggleEmpty() {
        if (empty != null) empty.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
        if (rv != null) rv.setVisibility(friends.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Both listeners are removed before the adapter is cleared, so no snapshot or presence
        // update reaches the destroyed view. A profile read still pending afterwards skips its
        // redraw because the adapter is null.
        if (friendsListener != null && myUid != null) {
            SocialHelper.friendsOf(myUid).removeEventListener(friendsListener);
        }
        friendsListener = null;
        if (presenceListener != null && PresenceManager.get() != null) {
            PresenceManager.get().removeUiListener(presenceListener);
        }
        presenceListener = null;
        if (rv != null) rv.setAdapter(null);
        adapter = null;
        super.onDestroyView();
    }
}
