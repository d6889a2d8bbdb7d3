/*
 * Reads and writes the social part of each user's Realtime Database node: friends, incoming and
 * outgoing friend requests, game requests and a notifications inbox, plus a root-level custom
 * contest node. The ref helpers build every path from FirebaseHelper.user or FirebaseHelper.root.
 * The search and profile loaders turn user snapshots into UserHit records, using the same defaults
 * for missing fields. Send, accept, decline and unfriend each write both users' nodes in one
 * updateChildren call keyed by absolute paths, so the two sides change together or not at all.
 * Results come back through callbacks, mostly from Firebase listeners, while pushNotification
 * reports nothing back.
 */
package com.telrorix.king.utils.social;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telrorix.king.models.social.FriendRequest;
import com.telrorix.king.models.social.InAppNotification;
import com.telrorix.king.utils.FirebaseHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firebase RTDB helpers for the social layer:
 *   - Referral code lookup (finds a user doc where referralCode==X)
 *   - Username search (referral code, prefix on uid + name contains)
 *   - Friend requests
 *   - Notifications inbox
 *   - Custom contests
 *
 * Friend links are written via multi-path updates so cross-user links stay consistent.
 */
public final class SocialHelper {

    private SocialHelper() {}

    // ── Node constants ───────────────────────────────────────────────
    public static final String NODE_FRIENDS         = "friends";
    /**
     * Keyed by the sender's uid on the recipient's node. sendFriendRequest writes the entry here,
     * and acceptFriendRequest and declineFriendRequest clear it.
     */
    public static final String NODE_FRIEND_REQUESTS = "friendRequests";   // inbox (incoming)
    /**
     * Outgoing mirror keyed by the recipient's uid that holds only a ts value. Its presence is
     * what sendFriendRequest and the profile dialog use to detect an already sent request.
     */
    public static final String NODE_SENT_REQUESTS   = "sentRequests";     // outbox (outgoing)
    public static final String NODE_GAME_REQUESTS   = "gameRequests";     // inbox (incoming)
    /**
     * Per-user inbox where pushNotification appends entries under generated push keys.
     */
    public static final String NODE_NOTIFS          = "notifs";
    /**
     * Sits at the database root rather than under a user, so all contest ids share one namespace.
     */
    public static final String NODE_CUSTOM_CONTESTS = "customContests";

    public static final String STATUS_OPEN      = "OPEN";
    public static final String STATUS_CANCELLED = "CANCELLED";
    public static final String STATUS_STARTED   = "STARTED";
    public static final String STATUS_CLOSED    = "CLOSED";

    /**
     * Type strings stored in each notification's type field. FRIEND_REQUEST and FRIEND_ACCEPTED
     * are the ones this class sends itself.
     */
    public static final String NOTIF_FRIEND_REQUEST = "FRIEND_REQUEST";
    public static final String NOTIF_FRIEND_ACCEPTED = "FRIEND_ACCEPTED";
    public static final String NOTIF_GAME_REQUEST = "GAME_REQUEST";
    public static final String NOTIF_GAME_STARTED = "GAME_STARTED";
    public static final String NOTIF_GAME_CANCELLED = "GAME_CANCELLED";
    public static final String NOTIF_FRIEND_ONLINE = "FRIEND_ONLINE";

    // ── Refs ─────────────────────────────────────────────────────────
    public static DatabaseReference friendsOf(String uid) {
        // The friend map is keyed by the friend's uid, so child(otherUid).exists() is the
        // friendship test used by sendFriendRequest and the profile dialog.
        return FirebaseHelper.user(uid).child(NODE_FRIENDS);
    }

    public static DatabaseReference friendRequestsOf(String uid) {
        return FirebaseHelper.user(uid).child(NODE_FRIEND_REQUESTS);
    }

    public static DatabaseReference sentRequestsOf(String uid) {
        return FirebaseHelper.user(uid).child(NODE_SENT_REQUESTS);
    }

    public static DatabaseReference gameRequestsOf(String uid) {
        return FirebaseHelper.user(uid).child(NODE_GAME_REQUESTS);
    }

    public static DatabaseReference notifsOf(String uid) {
        return FirebaseHelper.user(uid).child(NODE_NOTIFS);
    }

    public static DatabaseReference customContests() {
        return FirebaseHelper.root().child(NODE_CUSTOM_CONTESTS);
    }

    public static DatabaseReference customContest(String contestId) {
        return customContests().child(contestId);
    }

    // ── DTO returned from search ─────────────────────────────────────
    public static class UserHit {
        /**
         * Flat copy of a user node with defaults already applied by the loaders: Player for the
         * name, empty strings for photo and code, zero for counters, and a level derived from wins
         * when none is stored.
         */
        public String uid;
        public String name;
        public String photoUrl;
        public String referralCode;
        public long   coins;
        public long   matchesWon;
        public long   totalMatches;
        public long   level;
    }

    /** Fetch a user doc by UID one-time. Calls cb with null if missing. */
    public static void loadUserProfile(@Nullable String uid, @NonNull ProfileCallback cb) {
        if (cb == null) return;
        // A null or empty uid answers null at once, on the caller's thread, without any database
        // read.
        if (uid == null || uid.isEmpty()) { cb.onLoaded(null); return; }
        FirebaseHelper.user(uid).get().addOnCompleteListener(t -> {
            // A failed read, a missing result and an absent node all map to the same null answer,
            // so callers cannot tell a network error from a deleted user.
            if (!t.isSuccessful() || t.getResult() == null || !t.getResult().exists()) {
                cb.onLoaded(null); return;
            }
            DataSnapshot ds = t.getResult();
            UserHit h = new UserHit();
            h.uid = uid;
            String nm = ds.child("name").getValue(String.class);
            String pu = ds.child("photoUrl").getValue(String.class);
            String rc = ds.child("referralCode").getValue(String.class);
            Long c = ds.child("coins").getValue(Long.class);
            Long mw = ds.child("matchesWon").getValue(Long.class);
            Long tm = ds.child("totalMatches").getValue(Long.class);
            Long lv = ds.child("level").getValue(Long.class);
            h.name = nm == null ? "Player" : nm;
            h.photoUrl = pu == null ? "" : pu;
            h.referralCode = rc == null ? "" : rc;
            h.coins = c == null ? 0L : c;
            h.matchesWon = mw == null ? 0L : mw;
            h.totalMatches = tm == null ? 0L : tm;
            // With no stored level, the level is one per five wins, starting at 1: 12 wins gives
            // 12/5 + 1 = 3, and 4 wins gives 1.
            h.level = lv == null ? (h.matchesWon / 5L + 1L) : lv;
            cb.onLoaded(h);
        });
    }

    public interface ProfileCallback { void onLoaded(@Nullable UserHit h); }

    // ── Lookup by referral code (query uppercased, exact match) ──────
    public interface FoundCallback {
        /**
         * found is true only from onDataChange. A cancelled query reports found=false with null
         * fields and zero coins instead of calling onNotFound.
         */
        void onResult(boolean found, @Nullable String uid, @Nullable String name,
                      @Nullable String photoUrl, @Nullable String referralCode, long coins);
        void onNotFound();
    }

    public static void searchByReferralCode(@NonNull String code, @NonNull FoundCallback cb) {
        if (cb == null) return;
        // Blank input counts as not found without querying the database.
        if (code == null || code.trim().isEmpty()) { cb.onNotFound(); return; }
        // Input like " ab12 " becomes "AB12" and is compared exactly with equalTo on the
        // referralCode child, taking at most one user.
        String upper = code.trim().toUpperCase(java.util.Locale.ROOT);
        FirebaseHelper.users()
                .orderByChild("referralCode")
                .equalTo(upper)
                .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(@NonNull DataSnapshot snap) {
                        // The query result is the parent of the matching user nodes, so the single
                        // hit is its first child.
                        if (!snap.exists() || !snap.getChildren().iterator().hasNext()) { cb.onNotFound(); return; }
                        DataSnapshot ds = snap.getChildren().iterator().next();
                        String uid   = ds.child("uid").getValue(String.class);
                        String name  = ds.child("name").getValue(String.class);
                        String photo = ds.child("photoUrl").getValue(String.class);
                        String ref   = ds.child("referralCode").getValue(String.class);
                        Long   coins = ds.child("coins").getValue(Long.class);
                        // Users without a uid field fall back to their node key.
                        if (uid == null) uid = ds.getKey();
                        // Missing fields get the same defaults as loadUserProfile, except that the
                        // code falls back to the searched one.
                        cb.onResult(true, uid,
                                name == null ? "Player" : name,
                                photo == null ? "" : photo,
                                ref == null ? upper : ref,
                                coins == null ? 0L : coins);
                    }
                    @Override public void onCancelled(@NonNull DatabaseError e) {
                        cb.onResult(false, null, null, null, null, 0L);
                    }
                });
    }

    // ── One-shot search: match by referral code, uid prefix OR name contains (lowercased) ──
    public interface UserSearchCallback {
        void onResults(@NonNull List<UserHit> hits);
    }

    /**
     * Filters on the client rather than with a database query. A non-empty query downloads the
     * whole users node and tests each record in turn, stopping once limit hits are collected. The
     * signed-in user is skipped.
     */
    public static void searchUsers(@Nullable String rawQuery, int limit,
                                   @NonNull UserSearchCallback cb) {
        if (cb == null) return;
        String q = rawQuery == null ? "" : rawQuery.trim();
        final String s = q;
        // Read once when the search starts, so the self-skip below uses the uid at call time.
        final String myUid = FirebaseHelper.uid();
        // Browsing (an empty query) lists the last 200 records; a search reads them all.
        (s.isEmpty() ? FirebaseHelper.users().limitToLast(200) : FirebaseHelper.users())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(@NonNull DataSnapshot snap) {
                        List<UserHit> hits = new ArrayList<>();
                        // Both casings are computed once per search rather than once per user.
                        String qLower = s.toLowerCase(java.util.Locale.ROOT);
                        String qUpper = s.toUpperCase(java.util.Locale.ROOT);
                        for (DataSnapshot ds : snap.getChildren()) {
                            String uid  = ds.child("uid").getValue(String.class);
                            if (uid == null) uid = ds.getKey();
                            if (uid == null) continue;
                            if (myUid != null && myUid.equals(uid)) continue; // skip self
                            String nm = ds.child("name").getValue(String.class);
                            String pu = ds.child("photoUrl").getValue(String.class);
                            String rc = ds.child("referralCode").getValue(String.class);
                            boolean match = false;
                            // Tests stop at the first match: an exact referral code ignoring case,
                            // a uid starting with the query, a uid equal to it, or a name
                            // containing it. For the query "ab", uid "AbX9" matches by prefix and
                            // the name "Gabby" matches by substring.
                            if (s.isEmpty()) match = true;
                            else if (rc != null && rc.equalsIgnoreCase(qUpper)) match = true;
                            else if (uid.toLowerCase(java.util.Locale.ROOT).startsWith(qLower)) match = true;
                            else if (uid.equalsIgnoreCase(s)) match = true;
                            else if (nm != null && nm.toLowerCase(java.util.Locale.ROOT).contains(qLower)) match = true;
                            if (!match) continue;
                            UserHit h = new UserHit();
                            h.uid = uid;
                            h.name = nm == null ? "Player" : nm;
                            h.photoUrl = pu == null ? "" : pu;
                            h.referralCode = rc == null ? "" : rc;
                            Long c  = ds.child("coins").getValue(Long.class);
                            Long mw = ds.child("matchesWon").getValue(Long.class);
                            Long tm = ds.child("totalMatches").getValue(Long.class);
                            Long lv = ds.child("level").getValue(Long.class);
                            h.coins = c == null ? 0L : c;
                            h.matchesWon = mw == null ? 0L : mw;
                            h.totalMatches = tm == null ? 0L : tm;
                            h.level = lv == null ? (h.matchesWon / 5L + 1L) : lv;
                            hits.add(h);
                            // Hits keep snapshot child order, which is key order. The cut happens
                            // after adding, so with a positive limit the list never grows past it.
                            if (hits.size() >= limit) break;
                        }
                        cb.onResults(hits);
                    }
                    @Override public void onCancelled(@NonNull DatabaseError e) {
                        // A failed read reports an empty list, the same as no matches.
                        cb.onResults(new ArrayList<>());
                    }
                });
    }

    // ── Friend requests ──────────────────────────────────────────────
    public interface SimpleCallback { void onDone(boolean ok, @Nullable String msg); }

    /** Sends a friend request. If a reciprocal pending exists, auto-accept. */
    public static void sendFriendRequest(@NonNull String toUid, @Nullable SimpleCallback cb) {
        // Runs four reads in sequence before writing: already friends, request already sent,
        // incoming request from them, then the sender's own profile for the request card. A failed
        // read among the first three is treated as absent and the chain continues. Only the
        // profile read can end it, with "Network error".
        String me = FirebaseHelper.uid();
        if (me == null) { if (cb != null) cb.onDone(false, "Login required"); return; }
        // A null target is rejected with the self-request message as well.
        if (toUid == null || toUid.equals(me)) { if (cb != null) cb.onDone(false, "You can't send request to yourself"); return; }

        friendsOf(me).child(toUid).get().addOnCompleteListener(t1 -> {
            if (t1.isSuccessful() && t1.getResult() != null && t1.getResult().exists()) {
                if (cb != null) cb.onDone(false, "Already friends"); return;
            }
            sentRequestsOf(me).child(toUid).get().addOnCompleteListener(t2 -> {
                if (t2.isSuccessful() && t2.getResult() != null && t2.getResult().exists()) {
                    if (cb != null) cb.onDone(false, "Request already sent"); return;
                }
                friendRequestsOf(me).child(toUid).get().addOnCompleteListener(t3 -> {
                    // A pending request from the target means both sides want the link.
                    // acceptFriendRequest makes them friends, and its callback result is passed
                    // straight to cb.
                    if (t3.isSuccessful() && t3.getResult() != null && t3.getResult().exists()) {
                        // They already sent us one — auto-accept.
                        acceptFriendRequest(toUid, cb); return;
                    }
                    FirebaseHelper.user(me).get().addOnCompleteListener(t4 -> {
                        if (!t4.isSuccessful() || t4.getResult() == null) {
                            if (cb != null) cb.onDone(false, "Network error"); return;
                        }
                        String myName = t4.getResult().child("name").getValue(String.class);
                        String myPhoto = t4.getResult().child("photoUrl").getValue(String.class);
                        String myRef = t4.getResult().child("referralCode").getValue(String.class);
                        // The request card holds the sender's name, photo and referral code as
                        // read now, so later profile changes do not show in it.
                        FriendRequest fr = new FriendRequest(me,
                                myName == null ? "Player" : myName,
                                myPhoto == null ? "" : myPhoto,
                                myRef == null ? "" : myRef);
                        // The recipient's inbox entry and the sender's mirror go in one multi-path
                        // update, so a request never exists on only one side.
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("/users/" + toUid + "/" + NODE_FRIEND_REQUESTS + "/" + me, frToMap(fr));
                        Map<String, Object> sentMirror = new HashMap<>();
                        sentMirror.put("ts", System.currentTimeMillis());
                        updates.put("/users/" + me + "/" + NODE_SENT_REQUESTS + "/" + toUid, sentMirror);
                        FirebaseHelper.root().updateChildren(updates)
                                .addOnCompleteListener(t5 -> {
                                    if (t5.isSuccessful()) {
                                        // The notification is sent only after the write succeeds,
                                        // and it does not affect the callback result.
                                        pushNotification(toUid, new InAppNotification(NOTIF_FRIEND_REQUEST,
                                                "New friend request",
                                                (myName == null ? "Player" : myName) + " sent you a friend request",
                                                me, myName, myPhoto));
                                        if (cb != null) cb.onDone(true, "Request sent");
                                    } else {
                                        if (cb != null) cb.onDone(false, "Failed to send");
                                    }
                                });
                    });
                });
            });
        });
    }

    /**
     * Writes the FriendRequest fields under explicit keys, so the stored shape is fixed here
     * rather than by the model class.
     */
    private static Map<String, Object> frToMap(FriendRequest fr) {
        Map<String, Object> m = new HashMap<>();
        m.put("fromUid",          fr.fromUid);
        m.put("fromName",         fr.fromName);
        m.put("fromPhoto",        fr.fromPhoto);
        m.put("fromReferralCode", fr.fromReferralCode);
        m.put("createdAt",        fr.createdAt);
        m.put("status",           fr.status);
        return m;
    }

    /** Accepts an incoming friend request. */
    public static void acceptFriendRequest(@NonNull String fromUid, @Nullable SimpleCallback cb) {
        // Reads both users' nodes, nested so both results are available together, to copy each
        // other's referral code into the friend entries. A failed read leaves that code empty and
        // does not stop the accept.
        String me = FirebaseHelper.uid();
        if (me == null || fromUid == null) { if (cb != null) cb.onDone(false, "Login required"); return; }
        // We need references to referral codes for both users.
        FirebaseHelper.user(me).get().addOnCompleteListener(t1 ->
                FirebaseHelper.user(fromUid).get().addOnCompleteListener(t2 -> {
                    String myRef = t1.isSuccessful() && t1.getResult() != null
                            ? t1.getResult().child("referralCode").getValue(String.class) : "";
                    String theirRef = t2.isSuccessful() && t2.getResult() != null
                            ? t2.getResult().child("referralCode").getValue(String.class) : "";
                    // Both friend entries share one since timestamp.
                    long now = System.currentTimeMillis();
                    Map<String, Object> updates = new HashMap<>();
                    Map<String, Object> fMine = new HashMap<>();
                    fMine.put("uid", fromUid); fMine.put("since", now);
                    fMine.put("referralCode", theirRef == null ? "" : theirRef);
                    updates.put("/users/" + me + "/" + NODE_FRIENDS + "/" + fromUid, fMine);
                    Map<String, Object> fTheirs = new HashMap<>();
                    fTheirs.put("uid", me); fTheirs.put("since", now);
                    fTheirs.put("referralCode", myRef == null ? "" : myRef);
                    updates.put("/users/" + fromUid + "/" + NODE_FRIENDS + "/" + me, fTheirs);
                    // Clear request both sides.
                    updates.put("/users/" + me   + "/" + NODE_FRIEND_REQUESTS + "/" + fromUid, null);
                    updates.put("/users/" + fromUid + "/" + NODE_SENT_REQUESTS + "/" + me, null);
                    // Requests are cleared in both directions, so crossing requests sent by each
                    // user to the other are removed together. A null value in updateChildren
                    // deletes that path.
                    updates.put("/users/" + me   + "/" + NODE_SENT_REQUESTS + "/" + fromUid, null);
                    updates.put("/users/" + fromUid + "/" + NODE_FRIEND_REQUESTS + "/" + me, null);
                    // The friend entries and the request cleanup land in one atomic update.
                    FirebaseHelper.root().updateChildren(updates).addOnCompleteListener(t3 -> {
                        if (t3.isSuccessful()) {
                            // The accepter's name and photo come from the read made before the
                            // write. A missing name still shows as Player in the message text.
                            String myName = t1.isSuccessful() && t1.getResult()!=null ? t1.getResult().child("name").getValue(String.class) : "Player";
                            String myPhoto= t1.isSuccessful() && t1.getResult()!=null ? t1.getResult().child("photoUrl").getValue(String.class) : "";
                            pushNotification(fromUid, new InAppNotification(NOTIF_FRIEND_ACCEPTED,
                                    "Friend request accepted",
                                    (myName != null ? myName : "Player") + " is now your friend",
                                    me, myName, myPhoto));
                            if (cb != null) cb.onDone(true, "Friend added");
                        } else {
                            if (cb != null) cb.onDone(false, "Failed");
                        }
                    });
                }));
    }

    /**
     * Deletes only the inbox entry and the sender's mirror. No notification goes to the sender and
     * no friend entries change.
     */
    public static void declineFriendRequest(@NonNull String fromUid, @Nullable SimpleCallback cb) {
        String me = FirebaseHelper.uid();
        if (me == null || fromUid == null) { if (cb != null) cb.onDone(false, "Login required"); return; }
        Map<String, Object> updates = new HashMap<>();
        updates.put("/users/" + me     + "/" + NODE_FRIEND_REQUESTS + "/" + fromUid, null);
        updates.put("/users/" + fromUid + "/" + NODE_SENT_REQUESTS  + "/" + me,     null);
        FirebaseHelper.root().updateChildren(updates).addOnCompleteListener(t -> {
            if (cb != null) cb.onDone(t.isSuccessful(), t.isSuccessful() ? "Declined" : "Failed");
        });
    }

    /** Unfriend (remove both sides). */
    public static void removeFriend(@NonNull String otherUid, @Nullable SimpleCallback cb) {
        // Deletes both friend entries in one update. Request nodes are not touched.
        String me = FirebaseHelper.uid();
        if (me == null || otherUid == null) { if (cb != null) cb.onDone(false, "Login required"); return; }
        Map<String, Object> updates = new HashMap<>();
        updates.put("/users/" + me     + "/" + NODE_FRIENDS + "/" + otherUid, null);
        updates.put("/users/" + otherUid + "/" + NODE_FRIENDS + "/" + me,    null);
        FirebaseHelper.root().updateChildren(updates).addOnCompleteListener(t -> {
            if (cb != null) cb.onDone(t.isSuccessful(), t.isSuccessful() ? "Removed" : "Failed");
        });
    }

    // ── Notifications fan-out ───────────────────────────────────────
    public static void pushNotification(@NonNull String toUid, @NonNull InAppNotification n) {
        // Null text fields become empty strings so every entry has the same keys. A createdAt of 0
        // is replaced with the current time, and seen always starts false.
        if (toUid == null || n == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("type",      n.type);
        m.put("title",     n.title == null ? "" : n.title);
        m.put("message",   n.message == null ? "" : n.message);
        m.put("fromUid",   n.fromUid == null ? "" : n.fromUid);
        m.put("fromName",  n.fromName == null ? "" : n.fromName);
        m.put("fromPhoto", n.fromPhoto == null ? "" : n.fromPhoto);
        m.put("contestId", n.contestId == null ? "" : n.contestId);
        m.put("createdAt", n.createdAt == 0L ? System.currentTimeMillis() : n.createdAt);
        m.put("seen",      false);
        // push() gives each notification a unique, time-ordered key. The write's result is not
        // observed, so a failure is not reported to anyone.
        notifsOf(toUid).push().setValue(m);
    }
}
