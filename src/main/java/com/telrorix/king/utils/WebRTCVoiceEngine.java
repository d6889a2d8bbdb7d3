/*
 * Runs group voice chat as a mesh of WebRTC peer connections, one per remote uid, with offers,
 * answers and ICE candidates exchanged as child records in a Firebase Realtime Database tree. init
 * builds the factory and, when allowed, the local mic track. addPeer then builds a connection,
 * attaches a sender or a receive-only transceiver, subscribes to that peer's inbox and, when the
 * local uid sorts first, starts an offer. Incoming records flow through handleIncoming, which
 * applies remote descriptions, answers offers and buffers candidates until a remote description is
 * in place. The per-peer maps keyed by remote uid are the shared state: addPeer fills them, and
 * removePeer and release empty them. Every UI callback is posted to the main looper.
 */
package com.telrorix.king.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Peer-to-peer voice engine over WebRTC.
 *
 * <p>One {@link PeerConnection} is maintained per remote player. Signalling
 * is brokered through the Firebase Realtime Database node passed to
 * {@link #init(DatabaseReference)}; messages for a peer are written under
 * <code>{to}/{from}</code> below that node.
 *
 * <h3>Lifecycle</h3>
 * <ul>
 *     <li><b>init(root)</b> — must be called once after constructing the
 *     engine. Creates the {@link PeerConnectionFactory} and, for non-spectators
 *     with mic permission, the local audio track.</li>
 *     <li><b>addPeer(uid)</b> — call whenever a player joins the room. Builds
 *     a PeerConnection, attaches our local audio track (or a receive-only
 *     transceiver), starts listening for that peer's signals and sends an
 *     SDP offer if this side is the offerer.</li>
 *     <li><b>removePeer(uid)</b> — call whenever a player leaves; tears down
 *     the PeerConnection and its signalling listener.</li>
 *     <li><b>setMicEnabled(bool)</b> — mute / unmute local track. Toggling
 *     flips the track and sender parameters without renegotiating.</li>
 *     <li><b>release()</b> — full cleanup.</li>
 * </ul>
 */
public class WebRTCVoiceEngine {

    private static final String TAG = "WebRTCVoiceEngine";

    /** Stable local-stream id — used as the WebRTC MediaStream label. */
    private static final String LOCAL_STREAM_ID = "DICE_KING_STREAM";
    /** Prefix of the local audio track id; the local uid is appended. */
    private static final String LOCAL_AUDIO_TRACK_ID_PREFIX = "DICE_KING_AUDIO_";

    /** Google STUN servers; no TURN server is configured. */
    private static final List<PeerConnection.IceServer> ICE_SERVERS;
    static {
        // Built once in the static initializer and wrapped unmodifiable, so every RTCConfiguration
        // that addPeer creates shares this same list of STUN entries.
        List<PeerConnection.IceServer> tmp = new ArrayList<>();
        tmp.add(PeerConnection.IceServer.builder(
                "stun:stun.l.google.com:19302").createIceServer());
        tmp.add(PeerConnection.IceServer.builder(
                "stun:stun1.l.google.com:19302").createIceServer());
        tmp.add(PeerConnection.IceServer.builder(
                "stun:stun2.l.google.com:19302").createIceServer());
        tmp.add(PeerConnection.IceServer.builder(
                "stun:stun3.l.google.com:19302").createIceServer());
        tmp.add(PeerConnection.IceServer.builder(
                "stun:stun4.l.google.com:19302").createIceServer());
        ICE_SERVERS = Collections.unmodifiableList(tmp);
    }

    /**
     * Every invocation of these methods in this class is posted through the main Handler and
     * wrapped in a catch that discards exceptions, so a throwing implementation cannot interrupt
     * engine state changes.
     */
    public interface Callback {
        /** Called on the UI thread when a remote peer's voice state changes. */
        void onRemoteAudioState(String remoteUid, boolean active);
        /** Called on the UI thread when our local mic state changes. */
        void onLocalAudioState(boolean active);
        /** Called on the UI thread if anything fails critically. */
        void onError(String message);
    }

    // ───── Internal state ─────

    private final Context appContext;
    /**
     * Used as the database key for our inbox and outbox, as the suffix of the local track id, and
     * as one side of the offerer tie-break in isOfferer.
     */
    private final String localUid;
    /**
     * When true, no local track is ever created, every peer gets a receive-only transceiver, and
     * setMicEnabled always reports the mic as off.
     */
    private final boolean isSpectator;
    private final Callback callback;
    /**
     * Bound to the main looper; used both to deliver callbacks and to defer createOffer calls that
     * are triggered from WebRTC observer callbacks and database listeners.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null until init runs; attachPeerInbox and sendSignal return early while it is null, so peers
     * added before init would never signal.
     */
    private DatabaseReference signalingRoot;
    /**
     * Kept in step with peerInboxListeners under the same key, so removePeer and release can
     * detach exactly the listener that was registered on each inbox.
     */
    private final Map<String, DatabaseReference> peerInboxRefs = new ConcurrentHashMap<>();
    private final Map<String, ChildEventListener> peerInboxListeners = new ConcurrentHashMap<>();
    /**
     * Presence of a key is the "already wired" test in addPeer, and handleIncoming drops offers
     * and answers for uids that are missing here.
     */
    private final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();
    /**
     * Holds an entry only for peers that actually got the local track; onMicPermissionGranted uses
     * a missing entry to decide which peers need a late addTrack, and mute changes apply only to
     * these senders.
     */
    private final Map<String, RtpSender> peerSenders = new ConcurrentHashMap<>();
    /**
     * Last remote audio track bound for each peer; removePeer and release disable these tracks
     * before disposing the connections.
     */
    private final Map<String, AudioTrack> remoteTracks = new ConcurrentHashMap<>();
    /**
     * Candidates that arrive before the remote description is applied; drainPendingCandidates
     * feeds them to the connection in arrival order once it is.
     */
    private final Map<String, Queue<IceCandidate>> pendingCandidates = new ConcurrentHashMap<>();
    /**
     * Starts false in addPeer and flips to true only after an offer or answer from that peer is
     * applied; the "ice" branch reads it to choose between adding a candidate and queueing it.
     */
    private final Map<String, Boolean> remoteDescriptionSet = new ConcurrentHashMap<>();
    /**
     * Peers with an offer/answer exchange in flight. Lets
     * {@link #createOffer(String)} bail when the same peer is already
     * mid-negotiation.
     */
    private final java.util.Set<String> negotiatingPeers =
            java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Null until init succeeds and again after release; addPeer and onMicPermissionGranted return
     * early while it is null.
     */
    private PeerConnectionFactory factory;
    private AudioDeviceModule audioDeviceModule;
    private EglBase eglBase;
    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;

    /**
     * Starts false, so any sender created before setMicEnabled(true) gets inactive encodings
     * through applyMuteToSender.
     */
    private boolean micEnabled = false;
    /**
     * Once set by release it is never cleared, so an engine instance cannot be reused; init,
     * addPeer, setMicEnabled and signal handling all check it.
     */
    private boolean released = false;

    // ───── Public API ─────

    public WebRTCVoiceEngine(Context context, String localUid, boolean isSpectator,
                             Callback callback) {
        // Keeps the application context rather than the caller's, so the engine does not keep an
        // activity alive for as long as it exists.
        this.appContext = context.getApplicationContext();
        this.localUid = localUid;
        this.isSpectator = isSpectator;
        this.callback = callback;
    }

    /**
     * Initializes the WebRTC factory and stores the signalling root.
     */
    public void init(DatabaseReference signalingRoot) {
        // Calling init after release does nothing; the factory stays null, so addPeer also stays
        // inert.
        if (released) return;
        this.signalingRoot = signalingRoot;
        try {
            PeerConnectionFactory.InitializationOptions initOpts =
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions();
            // Process-wide WebRTC initialization; it must run before the device module and factory
            // below are built.
            PeerConnectionFactory.initialize(initOpts);

            // Requests the device's hardware echo canceller and noise suppressor on the audio
            // device module that the factory uses for capture and playback.
            audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .createAudioDeviceModule();

            // The EGL context is created only because the default video codec factories require
            // one; this class itself never adds any video track.
            eglBase = EglBase.create();
            PeerConnectionFactory.Options opts = new PeerConnectionFactory.Options();
            factory = PeerConnectionFactory.builder()
                    .setOptions(opts)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                            eglBase.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(
                            eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
            // Route attachment is best effort; any failure is swallowed so the voice setup still
            // completes.
            try { com.telrorix.king.utils.AudioRouteManager.get().attach(appContext); }
            catch (Throwable ignored) {}

            // Spectators never create a local track. Others create it now if
            // mic permission is already granted; otherwise it is created
            // later in onMicPermissionGranted().
            if (!isSpectator && hasMicPermission()) {
                // The boolean result is ignored; if creation fails, localAudioTrack stays null and
                // addPeer falls back to a receive-only transceiver for each peer.
                ensureLocalAudioTrack();
            }
        } catch (Throwable t) {
            // Any failure here, including from the factory builder, is logged and reported through
            // onError; factory may then remain null, which makes later addPeer calls no-ops.
            Log.e(TAG, "init failed", t);
            postError("Voice engine init failed: " + t.getMessage());
        }
    }

    /**
     * Any exception from the permission check counts as "not granted".
     */
    private boolean hasMicPermission() {
        try {
            return ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns whether a local track exists after the call: false when there is no factory, true at
     * once if a track already exists, false for spectators, and otherwise the outcome of building
     * a new source and track.
     */
    private boolean ensureLocalAudioTrack() {
        if (factory == null) return false;
        if (localAudioTrack != null) return true;
        if (isSpectator) return false;
        try {
            // These key/value pairs are passed as hints to createAudioSource; the matching audio
            // processing is also requested at the device-module level in init.
            MediaConstraints audioConstraints = new MediaConstraints();
            // Echo cancellation, gain control and noise suppression hints.
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googEchoCancellation2", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googAutoGainControl", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googAutoGainControl2", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googNoiseSuppression2", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googHighpassFilter", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googTypingNoiseDetection", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googAudioMirroring", "false"));
            // The track id is the prefix plus the local uid, so for uid "abc" the id is
            // "DICE_KING_AUDIO_abc".
            localAudioSource = factory.createAudioSource(audioConstraints);
            localAudioTrack = factory.createAudioTrack(
                    LOCAL_AUDIO_TRACK_ID_PREFIX + localUid, localAudioSource);
            // The track starts enabled; muting is applied on the senders.
            localAudioTrack.setEnabled(true);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "ensureLocalAudioTrack failed", t);
            // On failure the source is disposed and both fields are cleared, so the next call
            // starts from scratch instead of seeing a half-built track.
            try { if (localAudioSource != null) localAudioSource.dispose(); }
            catch (Throwable ignored) {}
            localAudioTrack = null; localAudioSource = null;
            return false;
        }
    }

    /**
     * Called after the user grants RECORD_AUDIO at runtime. If a track
     * already exists, this is a no-op. Otherwise we create it, attach it to
     * every peer and renegotiate each one.
     */
    public void onMicPermissionGranted() {
        // A missing factory means init has not run or has failed, so there is nothing to attach
        // the track to.
        if (released || factory == null) return;
        if (isSpectator) return;
        // Captured before ensureLocalAudioTrack, because that call sets the field; true means this
        // invocation is the one that creates the track.
        boolean created = localAudioTrack == null;
        boolean ok = ensureLocalAudioTrack();
        if (!ok) return;
        // When a track already existed, every peer already got it through addPeer, so no further
        // attaching or renegotiation is needed.
        if (!created) return; // already had a track (init() ran with permission)

        // Attach the new track to every existing peer and re-offer.
        for (Map.Entry<String, PeerConnection> e : peers.entrySet()) {
            // Walks the peers that were added while no track existed; each got a receive-only
            // transceiver in addPeer and now also gets a sending track.
            String remoteUid = e.getKey();
            PeerConnection pc = e.getValue();
            if (pc == null) continue;
            // A peer that already has a sender is skipped for addTrack but still takes part in the
            // offer or renegotiate step below.
            if (!peerSenders.containsKey(remoteUid)) {
                try {
                    RtpSender s = pc.addTrack(localAudioTrack,
                            Collections.singletonList(LOCAL_STREAM_ID));
                    if (s != null) {
                        peerSenders.put(remoteUid, s);
                        // The new sender inherits the current mute state: with micEnabled false
                        // the encodings are set inactive, so audio only flows after
                        // setMicEnabled(true).
                        applyMuteToSender(s, !micEnabled);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "late addTrack failed for " + remoteUid, t);
                }
            }
            // Only the lexically smaller uid creates the offer to avoid
            // double-negotiation glare.
            if (isOfferer(remoteUid)) {
                // The offer is posted to the main thread, and createOffer's in-flight guard drops
                // it if an exchange with this peer is already running. In the else branch the
                // answering side cannot offer itself, so it sends a "renegotiate" record carrying
                // no SDP, which the remote handleIncoming turns into a fresh offer.
                main.post(() -> createOffer(remoteUid));
            } else {
                // Ask the other side to renegotiate so they pick up our track.
                try { sendSignal(remoteUid, "renegotiate", new SignalEnvelope((SessionDescription) null)); }
                catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Adds a remote peer (creates the PeerConnection, attaches the local
     * track for a player (or a recvonly transceiver for a spectator or
     * a player without a track), and — depending on UID-tie-breaker — sends
     * an offer.
     *
     * <p>Idempotent: calling twice for the same uid is harmless.
     */
    public void addPeer(String remoteUid) {
        // Before init succeeds or after release, peers are silently ignored; the caller has to add
        // them again later.
        if (released || factory == null) return;
        if (remoteUid.equals(localUid)) return;          // never peer with self
        // A uid enters peers only after its connection is fully set up, so a failed attempt leaves
        // nothing behind and can be retried with another addPeer call.
        if (peers.containsKey(remoteUid)) return;        // already wired up

        try {
            // Unified Plan is what makes addTrack and addTransceiver below work per track;
            // max-bundle with required RTCP mux puts all media and control on one transport, and
            // continual gathering keeps producing candidates later, each of which is sent out
            // through onIceCandidate.
            PeerConnection.RTCConfiguration cfg =
                    new PeerConnection.RTCConfiguration(ICE_SERVERS);
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            cfg.iceTransportsType = PeerConnection.IceTransportsType.ALL;

            // The anonymous observer captures remoteUid, so every callback below routes its
            // effects to this one peer's map entries and signalling inbox.
            PeerConnection pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
                @Override public void onSignalingChange(PeerConnection.SignalingState newState) {
                    // STABLE is reached once an offer/answer pair has been applied on both sides,
                    // which releases the guard that createOffer sets for this peer.
                    if (newState == PeerConnection.SignalingState.STABLE) {
                        // Negotiation finished; the next offer may fire.
                        negotiatingPeers.remove(remoteUid);
                    }
                }
                @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    try {
                        // Maps ICE connectivity to the peer's voice state: FAILED, DISCONNECTED
                        // and CLOSED report inactive, CONNECTED and COMPLETED report active, and
                        // any other state reports nothing.
                        if (newState == PeerConnection.IceConnectionState.FAILED
                            || newState == PeerConnection.IceConnectionState.DISCONNECTED
                            || newState == PeerConnection.IceConnectionState.CLOSED) {
                            main.post(() -> { try { callback.onRemoteAudioState(remoteUid, false); } catch (Throwable ee) {} });
                        } else if (newState == PeerConnection.IceConnectionState.CONNECTED
                            || newState == PeerConnection.IceConnectionState.COMPLETED) {
                            main.post(() -> { try { callback.onRemoteAudioState(remoteUid, true); } catch (Throwable ee) {} });
                        }
                    } catch (Throwable ignored) {}
                }
                @Override public void onIceConnectionReceivingChange(boolean receiving) {}
                @Override public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {}
                @Override public void onConnectionChange(PeerConnection.PeerConnectionState newState) {}
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {}
                @Override public void onIceCandidate(IceCandidate candidate) {
                    // Every locally gathered candidate is sent at once as an "ice" record, even
                    // before an answer exists; the receiving side queues it until its remote
                    // description is set.
                    try { sendSignal(remoteUid, "ice", new SignalEnvelope(candidate)); } catch (Throwable ignored) {}
                }
                @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                @Override public void onAddStream(MediaStream stream) {}
                @Override public void onRemoveStream(MediaStream stream) {}
                @Override public void onDataChannel(DataChannel dataChannel) {}
                /**
                 * Only the offerer fires a renegotiation offer here, and only
                 * when no negotiation with this peer is in flight.
                 */
                @Override public void onRenegotiationNeeded() {
                    // Only the offerer may start a renegotiation, and only when no exchange with
                    // this peer is in flight, so the two sides never send crossing offers for the
                    // same connection.
                    if (isSpectator) return;     // recvonly, nothing to push
                    if (!isOfferer(remoteUid)) return;     // only offerer initiates
                    if (negotiatingPeers.contains(remoteUid)) return;
                    main.post(() -> createOffer(remoteUid));
                }
                @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                    // bindRemoteAudio tolerates being called more than once for the same peer,
                    // because it just overwrites that peer's remoteTracks entry.
                    bindRemoteAudio(remoteUid, receiver.track());
                }
                @Override public void onTrack(RtpTransceiver transceiver) {
                    try {
                        if (transceiver == null || transceiver.getReceiver() == null) return;
                        bindRemoteAudio(remoteUid, transceiver.getReceiver().track());
                    } catch (Throwable ignored) {}
                }
            });
            // Nothing has been stored for this uid yet, so returning here leaves the engine as if
            // addPeer had never been called for it.
            if (pc == null) {
                postError("Failed to create voice channel with " + remoteUid);
                return;
            }

            // Players with a local track send it. Everyone else receives only.
            if (!isSpectator && localAudioTrack != null) {
                try {
                    // The track joins the shared LOCAL_STREAM_ID stream label; the sender is
                    // recorded so that mute changes and onMicPermissionGranted can find it later.
                    RtpSender sender = pc.addTrack(localAudioTrack,
                            Collections.singletonList(LOCAL_STREAM_ID));
                    if (sender != null) {
                        peerSenders.put(remoteUid, sender);
                        applyMuteToSender(sender, !micEnabled);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "addTrack failed for " + remoteUid, t);
                }
            } else {
                try {
                    // A receive-only audio transceiver still puts an audio m-line into the offer,
                    // so the remote side can send its voice to a peer that has no mic track.
                    RtpTransceiver.RtpTransceiverInit recvOnly =
                            new RtpTransceiver.RtpTransceiverInit(
                                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                                    Collections.singletonList(LOCAL_STREAM_ID));
                    pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, recvOnly);
                } catch (Throwable t) {
                    Log.w(TAG, "addTransceiver(RECV_ONLY) failed for " + remoteUid, t);
                }
            }

            // Maps are filled only after the connection and its media are in place;
            // remoteDescriptionSet starts false so early candidates are queued, and putIfAbsent
            // keeps any queue that already exists along with its contents.
            peers.put(remoteUid, pc);
            remoteDescriptionSet.put(remoteUid, false);
            pendingCandidates.putIfAbsent(remoteUid, new LinkedList<>());

            // Start listening for signals from this peer.
            attachPeerInbox(remoteUid);

            // With the uids "alice" and "bob", the engine on "alice" creates the offer and the
            // engine on "bob" waits for it.
            if (isOfferer(remoteUid)) {
                // Called directly rather than posted, so the in-flight flag for this peer is set
                // before addPeer returns.
                createOffer(remoteUid);
            }
        } catch (Throwable t) {
            // Any throw during setup is logged and reported; if it happens after peers.put, the
            // partially wired peer stays registered until removePeer is called.
            Log.e(TAG, "addPeer failed for " + remoteUid, t);
            postError("Voice peer setup failed");
        }
    }

    /**
     * Non-audio tracks and null tracks fail the instanceof check and are ignored.
     */
    private void bindRemoteAudio(String remoteUid, MediaStreamTrack track) {
        try {
            if (!(track instanceof AudioTrack)) return;
            AudioTrack at = (AudioTrack) track;
            at.setEnabled(true);
            // Raise the remote track's playback volume to 10.0 (above the
            // default 1.0); failures are ignored.
            try { at.setVolume(10.0); } catch (Throwable ignored) {}
            // Replaces any earlier entry for this uid, so a second bind for the same peer does not
            // accumulate tracks.
            remoteTracks.put(remoteUid, at);
            // Remote audio is arriving — re-apply the audio route.
            try { com.telrorix.king.utils.AudioRouteManager.get().applyRoute(); }
            catch (Throwable ignored) {}
            // Surface a hint that remote audio is flowing.
            main.post(() -> { try { callback.onRemoteAudioState(remoteUid, true); } catch (Throwable ignored) {} });
        } catch (Throwable ignored) {}
    }

    /**
     * String.compareTo is a case-sensitive UTF-16 comparison, so "Zed" sorts before "amy" and the
     * engine on "Zed" is the offerer for that pair. Equal uids never reach this point because
     * addPeer rejects self.
     */
    private boolean isOfferer(String remoteUid) {
        // Deterministic tie-breaker so the two sides never both fire offers
        // for the same edge. The lexically smaller UID creates the offer.
        return localUid.compareTo(remoteUid) < 0;
    }

    /**
     * Clears every per-peer entry, disposes the connection and detaches the inbox listener; for an
     * unknown uid every lookup finds nothing and only the inactive callback is posted.
     */
    public void removePeer(String remoteUid) {
        try {
            PeerConnection pc = peers.remove(remoteUid);
            peerSenders.remove(remoteUid);
            negotiatingPeers.remove(remoteUid);
            AudioTrack rt = remoteTracks.remove(remoteUid);
            // The remote track is disabled before its connection is disposed.
            if (rt != null) try { rt.setEnabled(false); } catch (Throwable ignored) {}
            if (pc != null) try { pc.dispose(); } catch (Throwable ignored) {}
            remoteDescriptionSet.remove(remoteUid);
            pendingCandidates.remove(remoteUid);
            DatabaseReference inbox = peerInboxRefs.remove(remoteUid);
            ChildEventListener listener = peerInboxListeners.remove(remoteUid);
            // The listener is detached only when both the reference and the listener were stored;
            // attachPeerInbox stores the reference first, so after a failure between the two puts
            // only the reference is cleared.
            if (inbox != null && listener != null) {
                try { inbox.removeEventListener(listener); } catch (Throwable ignored) {}
            }
            // Posted even when the uid was never added, so the UI always receives a final inactive
            // state after this call.
            main.post(() -> { try { callback.onRemoteAudioState(remoteUid, false); } catch (Throwable ignored) {} });
        } catch (Throwable t) {
            Log.e(TAG, "removePeer failed", t);
        }
    }

    /**
     * Mutes / unmutes the local mic. We flip the local AudioTrack +
     * every sender's active parameter — no renegotiation required.
     */
    public void setMicEnabled(boolean enabled) {
        // After release, mic changes are ignored and no callback is posted.
        if (released) return;
        try {
            // Spectators are forced to muted whatever was requested, and the UI is told the mic is
            // off.
            if (isSpectator) {
                micEnabled = false;
                main.post(() -> { try { callback.onLocalAudioState(false); } catch (Throwable ignored) {} });
                return;
            }
            micEnabled = enabled;
            // If the user wants to talk but we lack a track, try to bootstrap
            // again — mic permission may have just been granted.
            if (enabled && localAudioTrack == null && hasMicPermission()) {
                onMicPermissionGranted();
            }
            if (localAudioTrack != null) {
                // Muting works at two levels: the track's enabled flag here and the sender
                // encodings' active flags below.
                try { localAudioTrack.setEnabled(enabled); } catch (Throwable ignored) {}
            }
            // The argument is inverted: enabled=true passes muted=false, which marks every
            // encoding active.
            applyMuteToAllSenders(!enabled);
            try { com.telrorix.king.utils.AudioRouteManager.get().applyRoute(); }
            catch (Throwable ignored) {}
            // Reports active only when a track exists, so enabling without mic permission still
            // reports false.
            main.post(() -> { try { callback.onLocalAudioState(enabled && localAudioTrack != null); } catch (Throwable ignored) {} });
        } catch (Throwable t) {
            Log.e(TAG, "setMicEnabled failed", t);
        }
    }

    /**
     * Sets active on every encoding of the sender and writes the parameters back; a sender with
     * null or empty encodings is left unchanged, and any error is swallowed.
     */
    private void applyMuteToSender(RtpSender sender, boolean muted) {
        try {
            RtpParameters params = sender.getParameters();
            if (params == null) return;
            if (params.encodings == null || params.encodings.isEmpty()) return;
            for (RtpParameters.Encoding enc : params.encodings) {
                enc.active = !muted;
            }
            sender.setParameters(params);
        } catch (Throwable ignored) {}
    }

    /**
     * Only peers with an entry in peerSenders are affected; receive-only peers have no sender to
     * mute.
     */
    private void applyMuteToAllSenders(boolean muted) {
        for (RtpSender sender : peerSenders.values()) {
            applyMuteToSender(sender, muted);
        }
    }

    /**
     * Returns the last requested state, which can be true even when no local track exists;
     * onLocalAudioState reports the effective state instead.
     */
    public boolean isMicEnabled() { return micEnabled; }

    /**
     * Total teardown. Cleans up PeerConnectionFactory, audio device module,
     * and removes every signalling listener. Idempotent.
     */
    public synchronized void release() {
        // The released flag, checked under the method's monitor, makes a second call return
        // immediately.
        if (released) return;
        released = true;
        try {
            // Remove signalling listeners.
            for (Map.Entry<String, DatabaseReference> e : peerInboxRefs.entrySet()) {
                // Inbox references and listeners share the remote uid as their key, so each
                // reference is paired with its own listener.
                ChildEventListener l = peerInboxListeners.get(e.getKey());
                if (l != null) try { e.getValue().removeEventListener(l); } catch (Throwable ignored) {}
            }
            peerInboxRefs.clear();
            peerInboxListeners.clear();

            // Stop remote tracks.
            for (AudioTrack rt : remoteTracks.values()) {
                try { rt.setEnabled(false); } catch (Throwable ignored) {}
            }
            remoteTracks.clear();

            peerSenders.clear();
            negotiatingPeers.clear();

            // Close peer connections.
            for (PeerConnection pc : peers.values()) {
                // Connections are disposed here before the factory that created them is disposed
                // further down.
                try { pc.dispose(); } catch (Throwable ignored) {}
            }
            peers.clear();
            pendingCandidates.clear();
            remoteDescriptionSet.clear();

            // Tear down local audio.
            if (localAudioTrack != null) {
                // The local track is disabled and disposed before its source, and both before the
                // factory, audio device module and EGL context, so each object is released before
                // the one it was created from.
                try { localAudioTrack.setEnabled(false); } catch (Throwable ignored) {}
                try { localAudioTrack.dispose(); } catch (Throwable ignored) {}
                localAudioTrack = null;
            }
            if (localAudioSource != null) {
                try { localAudioSource.dispose(); } catch (Throwable ignored) {}
                localAudioSource = null;
            }
            if (factory != null) {
                try { factory.dispose(); } catch (Throwable ignored) {}
                factory = null;
            }
            if (audioDeviceModule != null) {
                try { audioDeviceModule.release(); } catch (Throwable ignored) {}
                audioDeviceModule = null;
            }
            if (eglBase != null) {
                try { eglBase.release(); } catch (Throwable ignored) {}
                eglBase = null;
            }
        } catch (Throwable t) {
            // On an unexpected throw the method returns early, so the audio route detach after the
            // try block is skipped.
            Log.e(TAG, "release failed", t);
            return;
        }
        // Stop steering audio routing once voice is torn down.
        try { com.telrorix.king.utils.AudioRouteManager.get().detach(); }
        catch (Throwable ignored) {}
    }

    // ───── Signalling ─────

    private void attachPeerInbox(String remoteUid) {
        // Without a signalling root, or after release, no listener is attached and this peer never
        // receives signals.
        if (signalingRoot == null || released) return;
        try {
            // Inbox layout: {signalingRoot}/{me}/{from}
            DatabaseReference inbox = signalingRoot.child(localUid).child(remoteUid);
            // The inbox path is root/localUid/remoteUid, the mirror of sendSignal's
            // root/remoteUid/localUid: a record that "bob" sends to "alice" lands at
            // root/alice/bob, which is exactly where alice's listener for bob is watching.
            peerInboxRefs.put(remoteUid, inbox);
            ChildEventListener listener = new ChildEventListener() {
                // Firebase also calls onChildAdded for children that already exist when the
                // listener is attached, so records left from before are handled too. Each record
                // is deleted after handling, even when handling failed, and the resulting removal
                // event is ignored below.
                @Override public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                    try { handleIncoming(remoteUid, snapshot); }
                    catch (Throwable ignored) {}
                    // Consume the signal so the room doesn't accumulate them.
                    try { snapshot.getRef().removeValue(); } catch (Throwable ignored) {}
                }
                @Override public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
                @Override public void onChildRemoved(DataSnapshot snapshot) {}
                @Override public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
                // Only additions matter: changes, moves and removals (including our own deletions)
                // are ignored, and so is cancellation.
                @Override public void onCancelled(DatabaseError error) {}
            };
            peerInboxListeners.put(remoteUid, listener);
            // The listener is stored before it is registered, so removePeer can find and detach
            // it.
            inbox.addChildEventListener(listener);
        } catch (Throwable t) {
            Log.e(TAG, "attachPeerInbox failed for " + remoteUid, t);
        }
    }

    /**
     * Dispatches one signalling record by its "type" field; records with a missing or unreadable
     * type, or with an unknown type, are ignored.
     */
    private void handleIncoming(String remoteUid, DataSnapshot snapshot) {
        if (released) return;
        String type;
        try { type = snapshot.child("type").getValue(String.class); }
        catch (Throwable t) { return; }
        if (type == null) return;
        PeerConnection pc = peers.get(remoteUid);
        // With no connection for the uid, an "ice" record still gets a queue so the candidate can
        // be held; "offer", "answer" and "renegotiate" are then dropped by their own checks.
        if (pc == null) {
            // ICE candidate that arrived before the peer exists: make sure
            // a pending queue exists for this uid.
            if ("ice".equals(type)) {
                pendingCandidates.putIfAbsent(remoteUid, new LinkedList<>());
            }
        }
        switch (type) {
            // A remote offer is applied, any queued candidates are added, and only then is an
            // answer created; candidates are held back until this point because they are added
            // only after a remote description exists.
            case "offer": {
                if (pc == null) return;
                String sdp;
                try { sdp = snapshot.child("sdp").getValue(String.class); }
                catch (Throwable t) { return; }
                if (sdp == null) return;
                // The same Opus rewrite used on outgoing descriptions is applied to the incoming
                // text before it is set.
                sdp = preferOpus(sdp);
                SessionDescription remoteOffer =
                        new SessionDescription(SessionDescription.Type.OFFER, sdp);
                try {
                    pc.setRemoteDescription(new SimpleSdpObserver() {
                        @Override public void onSetSuccess() {
                            try {
                                remoteDescriptionSet.put(remoteUid, true);
                                drainPendingCandidates(remoteUid);
                                createAnswer(remoteUid);
                            } catch (Throwable ignored) {}
                        }
                        // A rejected offer produces no answer, and clearing the flag lets a later
                        // createOffer on this side run.
                        @Override public void onSetFailure(String error) {
                            Log.w(TAG, "setRemoteDescription(offer) reject: " + error);
                            // Clear the negotiating flag so the next
                            // negotiation can run.
                            negotiatingPeers.remove(remoteUid);
                        }
                    }, remoteOffer);
                } catch (Throwable t) {
                    Log.e(TAG, "setRemoteDescription(offer) failed", t);
                }
                break;
            }
            // A remote answer completes the exchange that createOffer started; on success queued
            // candidates are added and the in-flight flag is cleared.
            case "answer": {
                if (pc == null) return;
                String sdp;
                try { sdp = snapshot.child("sdp").getValue(String.class); }
                catch (Throwable t) { return; }
                if (sdp == null) return;
                sdp = preferOpus(sdp);
                SessionDescription remoteAnswer =
                        new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                try {
                    pc.setRemoteDescription(new SimpleSdpObserver() {
                        @Override public void onSetSuccess() {
                            try {
                                // Marked ready before draining, so a candidate arriving during the
                                // drain is added directly rather than left in the queue.
                                remoteDescriptionSet.put(remoteUid, true);
                                drainPendingCandidates(remoteUid);
                                // Negotiation accepted; allow the next offer
                                // to fire.
                                negotiatingPeers.remove(remoteUid);
                            } catch (Throwable ignored) {}
                        }
                        @Override public void onSetFailure(String error) {
                            Log.w(TAG, "setRemoteDescription(answer) reject: " + error);
                            negotiatingPeers.remove(remoteUid);
                        }
                    }, remoteAnswer);
                } catch (Throwable t) {
                    Log.e(TAG, "setRemoteDescription(answer) failed", t);
                }
                break;
            }
            case "ice": {
                // All three fields are required; the line index is read as Long because Firebase
                // returns stored integers as Long, and it is narrowed with intValue.
                String sdp; String mid; Long mline;
                try {
                    sdp = snapshot.child("candidate").getValue(String.class);
                    mid = snapshot.child("sdpMid").getValue(String.class);
                    mline = snapshot.child("sdpMLineIndex").getValue(Long.class);
                } catch (Throwable t) { return; }
                if (sdp == null || mid == null || mline == null) return;
                IceCandidate cand;
                try { cand = new IceCandidate(mid, mline.intValue(), sdp); }
                catch (Throwable t) { return; }
                // The ready check and the enqueue run under the same monitor that
                // drainPendingCandidates takes, so a candidate cannot be queued after the drain
                // has already emptied the queue.
                synchronized (pendingCandidates) {
                    boolean ready = Boolean.TRUE.equals(remoteDescriptionSet.get(remoteUid));
                    if (pc != null && ready) {
                        try { pc.addIceCandidate(cand); } catch (Throwable ignored) {}
                    } else {
                        // If no queue exists, for example after removePeer, the candidate is
                        // dropped.
                        Queue<IceCandidate> q = pendingCandidates.get(remoteUid);
                        if (q != null) q.offer(cand);
                    }
                }
                break;
            }
            case "renegotiate": {
                // The remote side added a track; send a fresh offer if we
                // are the offerer for this edge.
                if (pc != null && isOfferer(remoteUid)
                        && !negotiatingPeers.contains(remoteUid)) {
                    // The offer is posted to the main thread; createOffer checks the in-flight
                    // flag again when it runs.
                    main.post(() -> createOffer(remoteUid));
                }
                break;
            }
        }
    }

    /**
     * Adds queued candidates in arrival order and leaves the queue empty; it does nothing when the
     * peer or its queue is gone.
     */
    private void drainPendingCandidates(String remoteUid) {
        PeerConnection pc = peers.get(remoteUid);
        Queue<IceCandidate> q = pendingCandidates.get(remoteUid);
        if (pc == null || q == null) return;
        synchronized (pendingCandidates) {
            while (!q.isEmpty()) {
                IceCandidate c = q.poll();
                if (c == null) continue;
                try { pc.addIceCandidate(c); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Sets the per-peer in-flight flag, then runs createOffer, setLocalDescription and sendSignal
     * in that order; every failure path clears the flag, while success leaves it set until the
     * answer is applied or the connection reaches STABLE.
     */
    private void createOffer(String remoteUid) {
        if (released) return;
        PeerConnection pc = peers.get(remoteUid);
        if (pc == null) return;
        // Re-entrancy guard: skip if a negotiation with this peer is
        // already in flight.
        if (!negotiatingPeers.add(remoteUid)) return;
        // Set.add returns false when the uid is already present, which is the in-flight test.
        try {
            MediaConstraints constraints = new MediaConstraints();
            // Asks the offer to include audio reception even when this side only sends or has no
            // track.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveAudio", "true"));
            pc.createOffer(new SimpleSdpObserver() {
                @Override public void onCreateSuccess(SessionDescription sdp) {
                    try {
                        // The rewritten text is used for both the local description and the
                        // signal, so what is sent matches exactly what was applied locally.
                        String tuned = preferOpus(sdp.description);
                        SessionDescription tunedSdp =
                                new SessionDescription(sdp.type, tuned);
                        pc.setLocalDescription(new SimpleSdpObserver() {
                            // The offer is sent only after the local description is accepted, so a
                            // peer never gets an offer that this side failed to apply.
                            @Override public void onSetSuccess() {
                                try { sendSignal(remoteUid, "offer",
                                        new SignalEnvelope(tunedSdp)); }
                                catch (Throwable ignored) {}
                            }
                            @Override public void onSetFailure(String error) {
                                Log.w(TAG, "setLocalDescription(offer) reject: " + error);
                                negotiatingPeers.remove(remoteUid);
                            }
                        }, tunedSdp);
                    } catch (Throwable ignored) {
                        negotiatingPeers.remove(remoteUid);
                    }
                }
                @Override public void onCreateFailure(String error) {
                    Log.w(TAG, "createOffer reject: " + error);
                    negotiatingPeers.remove(remoteUid);
                }
            }, constraints);
        } catch (Throwable t) {
            Log.e(TAG, "createOffer failed", t);
            negotiatingPeers.remove(remoteUid);
        }
    }

    /**
     * Called from the offer handler after the remote description is set; unlike createOffer it
     * neither checks nor sets the in-flight flag.
     */
    private void createAnswer(String remoteUid) {
        if (released) return;
        PeerConnection pc = peers.get(remoteUid);
        if (pc == null) return;
        try {
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveAudio", "true"));
            pc.createAnswer(new SimpleSdpObserver() {
                @Override public void onCreateSuccess(SessionDescription sdp) {
                    try {
                        // The answer goes through the same Opus rewrite before being applied
                        // locally and sent as an "answer" record.
                        String tuned = preferOpus(sdp.description);
                        SessionDescription tunedSdp =
                                new SessionDescription(sdp.type, tuned);
                        pc.setLocalDescription(new SimpleSdpObserver() {
                            @Override public void onSetSuccess() {
                                try { sendSignal(remoteUid, "answer",
                                        new SignalEnvelope(tunedSdp)); }
                                catch (Throwable ignored) {}
                            }
                            @Override public void onSetFailure(String error) {
                                Log.w(TAG, "setLocalDescription(answer) reject: " + error);
                            }
                        }, tunedSdp);
                    } catch (Throwable ignored) {}
                }
                @Override public void onCreateFailure(String error) {
                    Log.w(TAG, "createAnswer reject: " + error);
                }
            }, constraints);
        } catch (Throwable t) {
            Log.e(TAG, "createAnswer failed", t);
        }
    }

    /**
     * Moves the "opus" payload type to the front of the last `m=audio` line,
     * and sets the `a=fmtp:N` line for that payload to
     * "minptime=10;useinbandfec=1;usedtx=0;stereo=0;maxaveragebitrate=48000;maxplaybackrate=48000;cbr=1".
     * Returns the input unchanged if no audio section or Opus payload is found.
     */
    private static String preferOpus(String sdp) {
        // Worked example: with "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9" and "a=rtpmap:111
        // opus/48000/2", opusPt becomes "111" and the m-line becomes "m=audio 9 UDP/TLS/RTP/SAVPF
        // 111 103 9".
        try {
            String[] lines = sdp.split("\r\n");
            int mAudioIdx = -1;
            String opusPt = null;
            for (int i = 0; i < lines.length; i++) {
                // Each match overwrites the index, so with several audio sections only the last
                // one is reordered.
                if (lines[i].startsWith("m=audio")) mAudioIdx = i;
                // The match ignores case; the payload type is the text between the first colon and
                // the first space, such as "111" in "a=rtpmap:111 opus/48000/2".
                if (lines[i].startsWith("a=rtpmap:") && lines[i].toLowerCase()
                        .contains("opus/48000")) {
                    int colon = lines[i].indexOf(':');
                    int space = lines[i].indexOf(' ');
                    if (colon > 0 && space > colon) {
                        opusPt = lines[i].substring(colon + 1, space);
                    }
                }
            }
            // With no audio section or no Opus mapping, the input is returned unchanged.
            if (mAudioIdx < 0 || opusPt == null) return sdp;
            // Step 1 — promote opusPt to the front of the `m=audio` payload list.
            String[] toks = lines[mAudioIdx].split(" ");
            // Token 0 is "m=audio", 1 the port and 2 the protocol; payload types start at index 3,
            // so a line without any payload type is left as it is.
            if (toks.length > 3) {
                StringBuilder rebuilt = new StringBuilder();
                rebuilt.append(toks[0]).append(' ')
                        .append(toks[1]).append(' ')
                        .append(toks[2]).append(' ')
                        .append(opusPt);
                for (int k = 3; k < toks.length; k++) {
                    // Skips the original position of opusPt so it appears only once, at the front
                    // of the list.
                    if (toks[k].equals(opusPt)) continue;
                    rebuilt.append(' ').append(toks[k]);
                }
                lines[mAudioIdx] = rebuilt.toString();
            }
            // Step 2 — append or replace the matching fmtp:N line.
            StringBuilder out = new StringBuilder();
            // Ensures the tuned fmtp line is written at most once.
            boolean fmtpDone = false;
            String fmtpLine = "a=fmtp:" + opusPt +
                    " minptime=10;useinbandfec=1;usedtx=0;stereo=0;maxaveragebitrate=48000;maxplaybackrate=48000;cbr=1";
            for (int i = 0; i < lines.length; i++) {
                String ln = lines[i];
                // The rtpmap line normally comes first, so the tuned line is already injected
                // there and the original "a=fmtp:111 minptime=10;useinbandfec=1" is dropped; if
                // the fmtp line came first, it is replaced in place and no second copy is
                // injected.
                if (ln.startsWith("a=fmtp:" + opusPt)) {
                    // Replace existing fmtp for the Opus payload, unless the
                    // tuned line was already injected after the rtpmap.
                    if (!fmtpDone) {
                        out.append(fmtpLine).append("\r\n");
                    }
                    fmtpDone = true;
                } else {
                    out.append(ln).append("\r\n");
                    // Inject the fmtp line right after the rtpmap for opus.
                    if (!fmtpDone && ln.startsWith("a=rtpmap:" + opusPt + " ")) {
                        out.append(fmtpLine).append("\r\n");
                        fmtpDone = true;
                    }
                }
            }
            // Every line is written back with a CRLF ending, so the result ends with CRLF even if
            // the input did not.
            return out.toString();
        } catch (Throwable t) {
            // Any unexpected parsing error falls back to the unmodified SDP.
            return sdp;
        }
    }

    /**
     * Writes one record under root/remoteUid/localUid with a push key, so several signals to the
     * same peer never overwrite each other and their keys sort in creation order.
     */
    private void sendSignal(String remoteUid, String type, SignalEnvelope envelope) {
        if (signalingRoot == null || released) return;
        try {
            DatabaseReference dest = signalingRoot.child(remoteUid)
                    .child(localUid).push();
            Map<String, Object> payload = new HashMap<>();
            payload.put("type", type);
            payload.put("from", localUid);
            // Filled in by the server when the record is written; nothing in this class reads it.
            payload.put("ts", com.google.firebase.database.ServerValue.TIMESTAMP);
            // A "renegotiate" envelope carries neither a description nor a candidate, so only
            // type, from and ts are written.
            if (envelope.sdp != null) {
                payload.put("sdp", envelope.sdp.description);
            }
            if (envelope.candidate != null) {
                payload.put("candidate", envelope.candidate.sdp);
                payload.put("sdpMid", envelope.candidate.sdpMid);
                // Stored as an int and read back by the receiver as a Long.
                payload.put("sdpMLineIndex", envelope.candidate.sdpMLineIndex);
            }
            // The whole map is written as a single child record, so the receiving listener sees
            // type and payload together in one onChildAdded event.
            dest.setValue(payload);
        } catch (Throwable t) {
            Log.e(TAG, "sendSignal failed", t);
        }
    }

    // ───── Helpers ─────

    private void postError(String message) {
        // Errors reach the UI asynchronously, after the failing call has already returned.
        main.post(() -> { try { callback.onError(message); } catch (Throwable ignored) {} });
    }

    /**
     * Holds at most one payload; the cast constructor call with null in onMicPermissionGranted
     * yields an envelope with both fields null.
     */
    private static class SignalEnvelope {
        final SessionDescription sdp;
        final IceCandidate candidate;
        SignalEnvelope(SessionDescription sdp) { this.sdp = sdp; this.candidate = null; }
        SignalEnvelope(IceCandidate c) { this.sdp = null; this.candidate = c; }
    }

    /**
     * No-op defaults let each call site override only the callbacks it needs; any callback it does
     * not override is silently dropped.
     */
    private static abstract class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sessionDescription) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
