// Stands in for WebRTC's peer connection (org.webrtc.PeerConnection), voice only and in memory.
// Offers and answers are SDP text with one Opus audio section whose direction says whether this
// side sends. After the first setLocalDescription it reports one local ICE candidate. Once a local
// and a remote description are both set it reports CONNECTED, and hands the remote AudioTrack to
// onTrack when the remote side sends. SdpObserver and Observer calls are made synchronously on the
// calling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {

    public enum SdpSemantics { UNIFIED_PLAN }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum IceTransportsType { ALL }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { CONNECTED, CLOSED }
    public enum IceGatheringState { GATHERING, COMPLETE }

    public static class IceServer {
        final String url;

        private IceServer(String url) { this.url = url; }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;

            private Builder(String url) { this.url = url; }

            public IceServer createIceServer() { return new IceServer(url); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public IceTransportsType iceTransportsType;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onStandardizedIceConnectionChange(IceConnectionState newState);
        void onConnectionChange(PeerConnectionState newState);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        void onTrack(RtpTransceiver transceiver);
    }

    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final long sessionId = Math.abs(RANDOM.nextLong());
    private final String iceUfrag = PeerConnectionFactory.randomId().substring(0, 4);
    private final String icePwd = PeerConnectionFactory.randomId().substring(0, 24);
    private int sdpVersion = 1;
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered, connected, trackReported, closed;

    PeerConnection(Observer observer) { this.observer = observer; }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        checkNotClosed();
        for (RtpTransceiver t : transceivers) {
            if (t.sender.track == track) throw new IllegalStateException("Track is already added.");
        }
        // A transceiver that has no track yet (receive-only) takes the track and starts sending.
        RtpSender sender = new RtpSender(track);
        for (RtpTransceiver t : transceivers) {
            if (t.sender.track == null) {
                t.sender = sender;
                t.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
                return sender;
            }
        }
        transceivers.add(newTransceiver(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, sender));
        return sender;
    }

    /**
     * The media type is ignored: every transceiver made here carries audio.
     */
    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
                                                      RtpTransceiver.RtpTransceiverInit init) {
        checkNotClosed();
        RtpTransceiver t = newTransceiver(init.direction, new RtpSender(null));
        transceivers.add(t);
        return t;
    }

    /**
     * The constraints are ignored, here and in createAnswer.
     */
    public synchronized void createOffer(SdpObserver obs, MediaConstraints constraints) {
        if (closed) { obs.onCreateFailure("PeerConnection is closed."); return; }
        obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                sdp("actpass", localSends() ? "sendrecv" : "recvonly")));
    }

    public synchronized void createAnswer(SdpObserver obs, MediaConstraints constraints) {
        if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            obs.onCreateFailure("CreateAnswer called without a remote offer.");
            return;
        }
        String remote = direction(remoteDescription.description);
        boolean send = localSends() && (remote.equals("sendrecv") || remote.equals("recvonly"));
        boolean receive = remoteSends();
        String dir = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
        obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active", dir)));
    }

    public synchronized void setLocalDescription(SdpObserver obs, SessionDescription sdp) {
        SignalingState next = sdp.type == SessionDescription.Type.OFFER
                ? (signalingState == SignalingState.STABLE ? SignalingState.HAVE_LOCAL_OFFER : null)
                : (signalingState == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.STABLE : null);
        if (closed || next == null) {
            obs.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        localDescription = sdp;
        setSignalingState(next);
        obs.onSetSuccess();
        if (!gathered) {
            gathered = true;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + (49152 + RANDOM.nextInt(16384)) + " typ host generation 0 ufrag " + iceUfrag));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        connectIfReady();
    }

    public synchronized void setRemoteDescription(SdpObserver obs, SessionDescription sdp) {
        // Only the opening line and an audio section are checked; unlike the library, nothing else
        // in the text is parsed or validated.
        if (sdp.description == null || !sdp.description.startsWith("v=0\r\n")
                || !sdp.description.contains("\r\nm=audio ")) {
            obs.onSetFailure("Failed to parse SessionDescription.");
            return;
        }
        SignalingState next = sdp.type == SessionDescription.Type.OFFER
                ? (signalingState == SignalingState.STABLE ? SignalingState.HAVE_REMOTE_OFFER : null)
                : (signalingState == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.STABLE : null);
        if (closed || next == null) {
            obs.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        remoteDescription = sdp;
        setSignalingState(next);
        obs.onSetSuccess();
        connectIfReady();
    }

    /**
     * The candidate is checked only by its prefix and never stored or used; no path is probed.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null && candidate.sdp != null
                && candidate.sdp.startsWith("candidate:");
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        setSignalingState(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    /** Closes the connection; there are no native objects here to free. */
    public void dispose() { close(); }

    private void connectIfReady() {
        if (closed || localDescription == null || remoteDescription == null) return;
        if (!trackReported && remoteSends()) {
            trackReported = true;
            if (transceivers.isEmpty()) {
                transceivers.add(newTransceiver(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                        new RtpSender(null)));
            }
            // Only onTrack is called here; the library also reports the track through onAddTrack.
            observer.onTrack(transceivers.get(0));
        }
        // No NEW or CHECKING state comes first, unlike the library, and no remote candidate is
        // needed.
        if (!connected) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private boolean localSends() {
        for (RtpTransceiver t : transceivers) {
            if (t.sender.track != null && t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV) {
                return true;
            }
        }
        return false;
    }

    private boolean remoteSends() {
        String d = direction(remoteDescription.description);
        return d.equals("sendrecv") || d.equals("sendonly");
    }

    /** The direction attribute of the audio section; sendrecv when none is given. */
    private static String direction(String sdp) {
        for (String line : sdp.split("\r\n")) {
            switch (line) {
                case "a=sendrecv": case "a=sendonly": case "a=recvonly": case "a=inactive":
                    return line.substring(2);
            }
        }
        return "sendrecv";
    }

    private RtpTransceiver newTransceiver(RtpTransceiver.RtpTransceiverDirection direction, RtpSender sender) {
        return new RtpTransceiver(direction, sender,
                new RtpReceiver(new AudioTrack("remote_audio_" + PeerConnectionFactory.randomId())));
    }

    /**
     * The text is fixed apart from the session id, version, ICE credentials, setup and direction;
     * it carries no DTLS fingerprint, unlike an offer or answer made by the library.
     */
    private String sdp(String setup, String direction) {
        return "v=0\r\n"
                + "o=- " + sessionId + " " + (sdpVersion++) + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + iceUfrag + "\r\n"
                + "a=ice-pwd:" + icePwd + "\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=mid:0\r\n"
                + "a=" + direction + "\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n";
    }

    private void checkNotClosed() {
        if (closed) throw new IllegalStateException("PeerConnection is closed.");
    }
}
