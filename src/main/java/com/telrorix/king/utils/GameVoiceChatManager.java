/*
 * Joins the local user to a game's voice room in the Firebase Realtime Database and drives a
 * WebRTCVoiceEngine for the audio itself. start() resolves the participants and voiceSignals nodes
 * under the game, registers disconnect cleanup, publishes the local and bot participant records,
 * creates the engine and adds the human peers from the player list, then listens on the
 * participants node to keep the states map current and add or drop peers. setMicEnabled and
 * toggleMic update the local and published mic state and run a repeating speaking pulse, and
 * release() undoes all of this for good. Almost every step is wrapped so a failure is swallowed or
 * reported through Listener.onVoiceError instead of being thrown.
 */
package com.telrorix.king.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telrorix.king.models.Player;
import com.telrorix.king.models.VoiceParticipantState;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Small public facade around the WebRTC voice engine.
 * It keeps button UI decoupled from Firebase/WebRTC details and degrades safely if any runtime step fails.
 */
public class GameVoiceChatManager {

    /**
     * Local mic and engine error events reach these callbacks posted to the main looper, while
     * participant events are called directly from the database child listener.
     */
    public interface Listener {
        void onParticipantChanged(VoiceParticipantState state);
        void onLocalMicChanged(boolean enabled);
        void onVoiceError(String message);
    }

    private final Context appContext;
    private final String gameId;
    private final String localUid;
    private final boolean isSpectator;
    private final List<Player> players;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Last known record per participant uid, filled by the child listener; a removed participant
     * stays in the map with micEnabled and speaking forced to false, and the map is emptied on
     * release.
     */
    private final Map<String, VoiceParticipantState> states = new HashMap<>();

    private DatabaseReference participantsRef;
    private DatabaseReference signalingRoot;
    private DatabaseReference localStateRef;
    private ChildEventListener childListener;
    private WebRTCVoiceEngine voiceEngine;

    private boolean micEnabled = false;
    private boolean started = false;
    /**
     * Once released is true, start, setMicEnabled, onMicPermissionGranted and the publish methods
     * all return without acting, so a released manager cannot be restarted.
     */
    private boolean released = false;

    public GameVoiceChatManager(Context context, String gameId, String localUid, List<Player> players, boolean isSpectator, Listener listener) {
        // Holding the application context keeps the manager, and the engine it creates, from
        // retaining the caller's Activity.
        this.appContext = context.getApplicationContext();
        this.gameId = gameId;
        this.localUid = localUid;
        this.players = players;
        this.isSpectator = isSpectator;
        this.listener = listener;
    }

    // Any caller that does not specify spectator mode is treated as a normal player.
    public GameVoiceChatManager(Context context, String gameId, String localUid, List<Player> players, Listener listener) {
        this(context, gameId, localUid, players, false, listener);
    }

    public void start() {
        if (started || released) return;
        // This check runs before started is set, so a call with blank ids leaves the manager
        // unstarted and a later call can try again.
        if (gameId.trim().isEmpty() || localUid.trim().isEmpty()) {
            safeError("Voice room unavailable");
            return;
        }
        // Marked started before any Firebase work, so if a step below throws, later start calls
        // (including the lazy one in setMicEnabled) return early instead of retrying.
        started = true;
        try {
            participantsRef = FirebaseHelper.activeGames().child(gameId).child("voice").child("participants");
            signalingRoot = FirebaseHelper.activeGames().child(gameId).child("voiceSignals");
            localStateRef = participantsRef.child(localUid);
            // onDisconnect handlers run on the server if this client's connection drops, deleting
            // the local participant record and its signalling subtree even when release() is never
            // called.
            try { localStateRef.onDisconnect().removeValue(); } catch (Throwable ignored) {}
            try { signalingRoot.child(localUid).onDisconnect().removeValue(); } catch (Throwable ignored) {}
            // On a first start micEnabled is still false here, so peers first see this user as
            // muted and not speaking.
            try { publishLocalState(false); } catch (Throwable ignored) {}
            // Bots have no client of their own, so this device writes a muted record for every bot
            // in the player list.
            try { publishBotStates(); } catch (Throwable ignored) {}


            // Spectators also get a voice engine (created in spectator mode); bots get none.
            if (!isBot(localUid)) {
                try {
                    voiceEngine = new WebRTCVoiceEngine(appContext, localUid, isSpectator, new WebRTCVoiceEngine.Callback() {
                        @Override public void onLocalAudioState(boolean enabled) {
                            // The engine's reported state overwrites micEnabled directly, so the
                            // next toggleMic flips from whatever the engine last reported.
                            micEnabled = enabled;
                            main.post(() -> { try { listener.onLocalMicChanged(enabled); } catch (Throwable ignored) {} });
                        }
                        @Override public void onRemoteAudioState(String peerUid, boolean active) {}
                        @Override public void onError(String message) { main.post(() -> safeError(message)); }
                    });
                    // The engine gets the voiceSignals root before any peer is added; peers come
                    // from the player list here and later from the participant feed.
                    voiceEngine.init(signalingRoot);
                    // Only human players other than the local user become peers; a failing addPeer
                    // skips that player without ending the loop.
                    for (Player p : players) {
                        if (p != null && !p.isBot && p.uid != null && !p.uid.equals(localUid)) {
                            try { voiceEngine.addPeer(p.uid); } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable t) {
                    // An engine failure leaves the room running without audio: the participant
                    // records are already published and the feed below is still attached.
                    voiceEngine = null;
                    safeError("Voice engine failed to start");
                }
            }
        } catch (Throwable t) {
            // Returning here skips attaching the participant feed, and because started is already
            // true, later start calls will not retry.
            safeError("Voice room could not start");
            return;
        }
        try { attachParticipantFeed(); } catch (Throwable ignored) {}
    }

    private void safeError(String msg) {
        try { listener.onVoiceError(msg); } catch (Throwable ignored) {}
    }

    /**
     * Returns micEnabled as it stands after the attempt, so for a spectator or bot the result
     * comes back false.
     */
    public boolean toggleMic() {
        try { setMicEnabled(!micEnabled); } catch (Throwable ignored) {}
        return micEnabled;
    }

    public void onMicPermissionGranted() {
        if (released) return;
        try { if (voiceEngine != null) voiceEngine.onMicPermissionGranted(); } catch (Throwable ignored) {}
    }

    public void setMicEnabled(boolean enabled) {
        if (released) return;
        try {
            // Starts the room lazily, so the first mic press can also join it.
            if (!started) start();
            // Spectators must never transmit microphone audio.
            if (isSpectator || isBot(localUid)) {
                micEnabled = false;
                if (voiceEngine != null) try { voiceEngine.setMicEnabled(false); } catch (Throwable ignored) {}
                try { publishLocalState(false); } catch (Throwable ignored) {}
                try { listener.onLocalMicChanged(false); } catch (Throwable ignored) {}
                return;
            }
            micEnabled = enabled;
            if (voiceEngine != null) try { voiceEngine.setMicEnabled(enabled); } catch (Throwable ignored) {}
            try { publishLocalState(false); } catch (Throwable ignored) {}
            try { publishLocalState(false); } catch (Throwable ignored) {}
            try { listener.onLocalMicChanged(micEnabled); } catch (Throwable ignored) {}
            // removeCallbacks drops any queued pulse before a new one is posted, so repeated
            // toggles do not stack several pulse loops; turning the mic off leaves the pulse
            // stopped.
            try { main.removeCallbacks(speakingPulse); if (micEnabled) main.post(speakingPulse); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            safeError("Mic toggle failed");
        }
    }

    public boolean isMicEnabled() { return micEnabled; }

    public synchronized void release() {
        if (released) return;
        released = true;
        started = false;
        micEnabled = false;
        // Passing null removes every pending runnable and message on this handler, including
        // queued pulses and posted listener callbacks.
        main.removeCallbacksAndMessages(null);
        // The listener is detached before the local record is deleted, so this manager does not
        // get its own removal as a participant event.
        if (participantsRef != null && childListener != null) { try { participantsRef.removeEventListener(childListener); } catch (Throwable ignored) {} }
        if (localStateRef != null) { try { localStateRef.removeValue(); } catch (Throwable ignored) {} }
        if (signalingRoot != null) { try { signalingRoot.child(localUid).removeValue(); } catch (Throwable ignored) {} }
        if (voiceEngine != null) { try { voiceEngine.release(); } catch (Throwable ignored) {} voiceEngine = null; }
        childListener = null;
        participantsRef = null;
        localStateRef = null;
        signalingRoot = null;
        states.clear();
    }

    private void attachParticipantFeed() {
        if (participantsRef == null) return;
        childListener = new ChildEventListener() {
            @Override public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // onChildAdded fires for every record already present when the listener is
                // attached as well as for new ones, so existing participants also become peers.
                try { VoiceParticipantState st = consume(snapshot); if (st != null) onPeerAppeared(st); } catch (Throwable ignored) {}
            }
            @Override public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                // A changed record only refreshes the states map and the UI; peers are added or
                // removed only on child added and child removed.
                try { consume(snapshot); } catch (Throwable ignored) {}
            }
            @Override public void onChildRemoved(DataSnapshot snapshot) {
                try {
                    // The removed snapshot still holds the record's last value; it is kept in
                    // states as muted and silent, and its peer connection is dropped unless it is
                    // the local user.
                    VoiceParticipantState state = snapshot.getValue(VoiceParticipantState.class);
                    if (state == null) return;
                    state.micEnabled = false;
                    state.speaking = false;
                    if (state.uid != null) states.put(state.uid, state);
                    try { listener.onParticipantChanged(state); } catch (Throwable ignored) {}
                    if (voiceEngine != null && state.uid != null && !state.uid.equals(localUid)) voiceEngine.removePeer(state.uid);
                } catch (Throwable ignored) {}
            }
            @Override public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override public void onCancelled(DatabaseError error) { safeError(error.getMessage() == null ? "Voice sync failed" : error.getMessage()); }
        };
        try { participantsRef.addChildEventListener(childListener); } catch (Throwable ignored) {}
    }

    /**
     * Returns null for a record that cannot be read or has no uid; such records are neither stored
     * nor reported to the listener.
     */
    private VoiceParticipantState consume(DataSnapshot snapshot) {
        VoiceParticipantState state;
        try { state = snapshot.getValue(VoiceParticipantState.class); } catch (Throwable ignored) { return null; }
        if (state == null || state.uid == null) return null;
        states.put(state.uid, state);
        try { listener.onParticipantChanged(state); } catch (Throwable ignored) {}
        return state;
    }

    /**
     * Does nothing without an engine, and never adds the local user or a bot as a peer.
     */
    private void onPeerAppeared(VoiceParticipantState state) {
        if (voiceEngine == null) return;
        if (state.uid != null && !state.uid.equals(localUid)) {
            if (!state.isBot) try { voiceEngine.addPeer(state.uid); } catch (Throwable ignored) {}
        }
    }
    /**
     * Every 1800 ms while the mic is on, publishes speaking=true and then, 420 ms later,
     * speaking=false, so peers see the flag raised for about 420 ms of each 1800 ms cycle; the
     * loop ends on the first run after release or mic off.
     */
    private final Runnable speakingPulse = new Runnable() {
        @Override public void run() {
            if (released || !started || !micEnabled) return;
            publishLocalState(true);
            main.postDelayed(() -> { if (!released) publishLocalState(false); }, 420);
            main.postDelayed(this, 1800);
        }
    };


    /**
     * speaking is ANDed with micEnabled, so a muted user is never shown as speaking;
     * updateChildren merges these fields into the record, and updatedAt is filled with the
     * server's time.
     */
    private void publishLocalState(boolean speaking) {
        if (localStateRef == null || released) return;
        try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("uid", localUid);
            payload.put("name", nameFor(localUid));
            payload.put("micEnabled", micEnabled);
            payload.put("speaking", micEnabled && speaking);
            payload.put("isBot", isBot(localUid));
            payload.put("spectator", isSpectator);
            payload.put("updatedAt", ServerValue.TIMESTAMP);
            localStateRef.updateChildren(payload);
        } catch (Throwable ignored) {}
    }

    private void publishBotStates() {
        if (participantsRef == null || released) return;
        for (Player p : players) {
            if (p == null || !p.isBot || p.uid == null || p.uid.isEmpty()) continue;
            try {
                Map<String, Object> payload = new HashMap<>();
                payload.put("uid", p.uid);
                payload.put("name", p.name == null ? "Bot" : p.name);
                payload.put("micEnabled", false);
                payload.put("speaking", false);
                payload.put("isBot", true);
                payload.put("spectator", false);
                payload.put("updatedAt", ServerValue.TIMESTAMP);
                participantsRef.child(p.uid).updateChildren(payload);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * The first player with a matching uid decides; a uid not in the list counts as human.
     */
    private boolean isBot(String uid) {
        for (Player p : players) if (p != null && uid.equals(p.uid)) return p.isBot;
        return false;
    }

    /**
     * Falls back to "Player" both for a uid not in the list and for a matching player with no
     * name.
     */
    private String nameFor(String uid) {
        Iterator<Player> iterator = players.iterator();
        while (iterator.hasNext()) {
            Player p = iterator.next();
            if (p != null && uid.equals(p.uid)) return p.name != null ? p.name : "Player";
        }
        return "Player";
    }
}
