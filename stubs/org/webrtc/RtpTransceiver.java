// Stands in for WebRTC's transceiver (org.webrtc.RtpTransceiver): one audio sender/receiver pair
// and its direction.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {

    public enum RtpTransceiverDirection { SEND_RECV, RECV_ONLY }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        /**
         * Stream ids are ignored, unlike WebRTC, which adds the sender to those streams.
         */
        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
        }
    }

    RtpTransceiverDirection direction;
    RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(RtpTransceiverDirection direction, RtpSender sender, RtpReceiver receiver) {
        this.direction = direction;
        this.sender = sender;
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() { return receiver; }
}
