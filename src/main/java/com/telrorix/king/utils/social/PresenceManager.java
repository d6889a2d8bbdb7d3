/*
 * Marks the signed-in user online while at least one activity of the app is started and offline
 * when none are, with server-side onDisconnect writes to cover a dropped connection. On sign-in it
 * also listens to the user's friends list, attaches one value listener per friend's presence node,
 * passes every change to registered UI listeners, and pushes an in-app notification when a friend
 * turns online after the grace window. Sign-out removes these listeners and clears all per-friend
 * state. The singleton must be created through init before get or isFriendOnline return anything
 * useful.
 */
package com.telrorix.king.utils.social;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telrorix.king.models.social.InAppNotification;
import com.telrorix.king.utils.FirebaseHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Presence & active-state manager for King.
 *
 * - Tracks app foreground/background (approximation via activity start/stop).
 * - Writes the user's presence {online, lastSeen} (+ onDisconnect() safety).
 * - Watches all friends and their presence; pushes an in-app notification
 *   when a friend comes ONLINE (once per online streak and only after grace window).
 * - Provides a small listener API so UI can react to presence changes.
 *
 * It self-manages on login/logout and app foreground/background.
 */
public final class PresenceManager {

    public static final String NODE_PRESENCE = "presence";
    public static final String KEY_ONLINE = "online";
    public static final String KEY_LAST_SEEN = "lastSeen";

    /**
     * Presence snapshots that arrive within this many milliseconds of attaching the friends
     * watcher only prime state. For example, attached at t=10000 and an event at t=12500 gives
     * 2500 < 4000, so no notification is sent.
     */
    private static final long ATTACH_GRACE_MS = 4000L; // avoid “login spam”

    /**
     * Set once by init; get returns null until init has run.
     */
    private static PresenceManager INSTANCE;

    public static synchronized PresenceManager init(Application app) {
        // Later init calls return the first instance and ignore their argument, so the lifecycle
        // and auth callbacks are registered only once.
        if (INSTANCE == null) INSTANCE = new PresenceManager(app);
        return INSTANCE;
    }

    public static synchronized PresenceManager get() { return INSTANCE; }

    /** Simple listener for UI updates. */
    public interface PresenceListener {
        void onFriendPresenceChanged(String uid, boolean online);
    }

    private final Application app;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Foreground detection
    private int startedCount = 0;

    // My presence
    private DatabaseReference myPresenceRef;

    // Friends watchers
    private DatabaseReference friendsRef;
    private ChildEventListener friendsChildListener;  // lists friends
    /**
     * Keyed by friend uid, so detach can remove exactly the listener that was added to that
     * friend's presence node.
     */
    private final Map<String, ValueEventListener> friendPresenceListeners = new HashMap<>();
    /**
     * Last known online flag per friend; a missing key means no snapshot yet, which isFriendOnline
     * reports as false.
     */
    private final Map<String, Boolean> friendOnline = new HashMap<>();
    private final Set<String> notifiedThisStreak = new HashSet<>(); // avoid repeated notifications while a friend stays online

    // UI listeners
    private final Set<PresenceListener> uiListeners = new HashSet<>();

    // Attach window (to ignore initial load burst)
    private long attachedAt = 0L;

    private PresenceManager(Application app) {
        this.app = app;

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 started activities marks the user online. When one
                // activity opens another, the new one starts before the old one stops, so presence
                // does not flicker.
                startedCount++;
                if (startedCount == 1) goOnline();
            }
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {
                // Clamped at zero so an unmatched stop cannot push the count negative and block
                // the next 0 to 1 step.
                startedCount = Math.max(0, startedCount - 1);
                // Writes online=false but leaves the onDisconnect writes armed, since the user is
                // still signed in.
                if (startedCount == 0) goOfflineSoft();
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });

        // React to Auth changes
        FirebaseAuth.getInstance().addAuthStateListener(auth -> {
            // Sign-in attaches own presence and friend watchers; sign-out tears both down.
            if (auth.getCurrentUser() != null) {
                attachMyPresence();
                // attachFriendsWatcher first detaches any earlier watcher, so a repeated sign-in
                // event does not stack listeners.
                attachFriendsWatcher();
            } else {
                detachMyPresence();
                detachFriendsWatcher();
            }
        });

        // If already logged in, attach at startup
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // This may run again when the auth listener reports the same user; the friends watcher
            // resets itself and the onDisconnect writes are just registered again.
            attachMyPresence();
            attachFriendsWatcher();
        }
    }

    // ---------- UI listener registry ----------
    public void addUiListener(PresenceListener l) {
        // Backed by a HashSet, so adding the same listener twice keeps one entry.
        if (l != null) uiListeners.add(l);
    }
    public void removeUiListener(PresenceListener l) {
        uiListeners.remove(l);
    }

    // ---------- Presence attach/detach ----------
    private void attachMyPresence() {
        String uid = FirebaseHelper.uid(); if (uid == null) return;
        // The server applies the onDisconnect writes below if the client connection drops, so the
        // node reads offline with a server timestamp even after a crash.
        myPresenceRef = FirebaseHelper.user(uid).child(NODE_PRESENCE);

        // onDisconnect safety for connection loss/crash
        myPresenceRef.child(KEY_ONLINE).onDisconnect().setValue(false);
        myPresenceRef.child(KEY_LAST_SEEN).onDisconnect().setValue(ServerValue.TIMESTAMP);

        // If app already in foreground, set online now
        if (startedCount > 0) goOnline();
    }

    private void detachMyPresence() {
        if (myPresenceRef != null) {
            try {
                // Cancels the pending disconnect writes before the explicit offline write. Only
                // online is set here, so lastSeen keeps its last value, and any exception is
                // swallowed so the reference is still cleared.
                myPresenceRef.child(KEY_ONLINE).onDisconnect().cancel();
                myPresenceRef.child(KEY_LAST_SEEN).onDisconnect().cancel();
                myPresenceRef.child(KEY_ONLINE).setValue(false);
            } catch (Exception ignored) {}
        }
        myPresenceRef = null;
    }

    private void goOnline() {
        // An activity can start before auth attach has run, so goOnline builds the reference and
        // its disconnect writes itself; with no uid nothing is written.
        if (myPresenceRef == null) {
            String uid = FirebaseHelper.uid(); if (uid == null) return;
            myPresenceRef = FirebaseHelper.user(uid).child(NODE_PRESENCE);
            myPresenceRef.child(KEY_ONLINE).onDisconnect().setValue(false);
            myPresenceRef.child(KEY_LAST_SEEN).onDisconnect().setValue(ServerValue.TIMESTAMP);
        }
        // Both keys go in one updateChildren call, and the server fills in its own time for
        // lastSeen.
        Map<String,Object> up = new HashMap<>();
        up.put(KEY_ONLINE, true);
        up.put(KEY_LAST_SEEN, ServerValue.TIMESTAMP);
        myPresenceRef.updateChildren(up);
    }

    private void goOfflineSoft() {
        // With no signed-in user there is no reference, so nothing is written.
        if (myPresenceRef == null) return;
        Map<String,Object> up = new HashMap<>();
        up.put(KEY_ONLINE, false);
        up.put(KEY_LAST_SEEN, ServerValue.TIMESTAMP);
        myPresenceRef.updateChildren(up);
    }

    // ---------- Friends & their presence ----------
    private void attachFriendsWatcher() {
        detachFriendsWatcher();
        String uid = FirebaseHelper.uid(); if (uid == null) return;
        friendsRef = SocialHelper.friendsOf(uid);
        // Opens the grace window: the first onChildAdded events for existing friends and their
        // first presence snapshots usually land inside it.
        attachedAt = System.currentTimeMillis();

        friendsChildListener = new ChildEventListener() {
            // The key of each child under the friends node is taken as the friend's uid.
            @Override public void onChildAdded(DataSnapshot snap, String prevChildName) {
                String friendUid = snap.getKey(); if (friendUid == null) return;
                attachFriendPresence(friendUid);
            }
            @Override public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
            @Override public void onChildRemoved(DataSnapshot snapshot) {
                String friendUid = snapshot.getKey(); if (friendUid == null) return;
                detachFriendPresence(friendUid);
            }
            @Override public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override public void onCancelled(DatabaseError error) {}
        };
        friendsRef.addChildEventListener(friendsChildListener);
    }

    private void detachFriendsWatcher() {
        if (friendsRef != null && friendsChildListener != null) {
            friendsRef.removeEventListener(friendsChildListener);
        }
        friendsRef = null; friendsChildListener = null;
        // detach presence listeners
        for (Map.Entry<String, ValueEventListener> e : friendPresenceListeners.entrySet()) {
            // Rebuilds the same path used in attachFriendPresence so the removal targets the node
            // the listener was added to.
            FirebaseHelper.user(e.getKey()).child(NODE_PRESENCE).removeEventListener(e.getValue());
        }
        friendPresenceListeners.clear();
        friendOnline.clear();
        notifiedThisStreak.clear();
    }

    private void attachFriendPresence(String friendUid) {
        // Guards against a second listener on the same friend if the child is reported again.
        if (friendPresenceListeners.containsKey(friendUid)) return;

        DatabaseReference ref = FirebaseHelper.user(friendUid).child(NODE_PRESENCE);
        ValueEventListener vl = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                Boolean online = snap.child(KEY_ONLINE).getValue(Boolean.class);
                boolean isOnline = (online != null && online);

                // put returns the previous flag, or null on the friend's first snapshot.
                Boolean prev = friendOnline.put(friendUid, isOnline);

                // notify UI listeners
                for (PresenceListener l : new HashSet<>(uiListeners)) {
                    // Iterates a copy so a listener may remove itself during the callback;
                    // exceptions are swallowed so one listener cannot stop the others or the
                    // notification logic below.
                    try { l.onFriendPresenceChanged(friendUid, isOnline); } catch (Exception ignored) {}
                }

                // Only notify when a friend comes online from offline or unknown state,
                // and only after ATTACH_GRACE_MS after attach
                long now = System.currentTimeMillis();
                // Friends already online during the window are marked as notified, so they produce
                // no notification until they go offline and come back.
                if (now - attachedAt < ATTACH_GRACE_MS) {
                    // Prime state silently
                    if (isOnline) notifiedThisStreak.add(friendUid);
                    return;
                }

                if (isOnline) {
                    // A snapshot that goes from online to online, such as a lastSeen-only change,
                    // does not notify.
                    boolean wasOffline = (prev != null && !prev) || (prev == null);
                    if (wasOffline && !notifiedThisStreak.contains(friendUid)) {
                        notifiedThisStreak.add(friendUid);
                        pushFriendOnlineNotif(friendUid);
                    }
                } else {
                    // reset streak so next login can notify again
                    notifiedThisStreak.remove(friendUid);
                }
            }
            @Override public void onCancelled(DatabaseError error) {}
        };
        ref.addValueEventListener(vl);
        friendPresenceListeners.put(friendUid, vl);
    }

    private void detachFriendPresence(String friendUid) {
        // Removes the friend's listener and cached state, then tells UI listeners the friend is
        // offline so lists drop the online mark.
        ValueEventListener vl = friendPresenceListeners.remove(friendUid);
        if (vl != null) {
            FirebaseHelper.user(friendUid).child(NODE_PRESENCE).removeEventListener(vl);
        }
        friendOnline.remove(friendUid);
        notifiedThisStreak.remove(friendUid);

        for (PresenceListener l : new HashSet<>(uiListeners)) {
            try { l.onFriendPresenceChanged(friendUid, false); } catch (Exception ignored) {}
        }
    }

    private void pushFriendOnlineNotif(String friendUid) {
        String myUid = FirebaseHelper.uid(); if (myUid == null) return;
        // Fetch the friend's name/photo for the notification
        FirebaseHelper.user(friendUid).get().addOnCompleteListener(task -> {
            // A failed read sends nothing, and because the friend is already in notifiedThisStreak
            // no new notification is attempted until they go offline and online again.
            if (task.isSuccessful() && task.getResult() != null) {
                String name = task.getResult().child("name").getValue(String.class);
                String photo = task.getResult().child("photoUrl").getValue(String.class);
                // Missing profile fields fall back to a generic name and an empty photo string.
                if (name == null) name = "Friend";
                if (photo == null) photo = "";
                InAppNotification n = new InAppNotification(
                        "FRIEND_ONLINE",
                        name + " is online",
                        "Tap Social → Friends to invite for a match",
                        friendUid, name, photo
                );
                SocialHelper.pushNotification(myUid, n);
            }
        });
    }

    // ---------- Query helpers ----------
    public static boolean isFriendOnline(String uid) {
        // Reads the singleton's cache; an unknown uid, a null uid, or a call before init gives
        // false.
        if (INSTANCE == null || uid == null) return false;
        Boolean v = INSTANCE.friendOnline.get(uid);
        return v != null && v;
    }
}
