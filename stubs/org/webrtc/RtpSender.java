// Stands in for WebRTC's sender (org.webrtc.RtpSender): the track it sends and one encoding whose
// active flag says whether it sends. getParameters gives a copy; setParameters applies it.
package org.webrtc;

public class RtpSender {

    final MediaStreamTrack track;
    private boolean active = true;

    RtpSender(MediaStreamTrack track) { this.track = track; }

    public synchronized RtpParameters getParameters() {
        RtpParameters p = new RtpParameters();
        RtpParameters.Encoding e = new RtpParameters.Encoding();
        e.active = active;
        p.encodings.add(e);
        return p;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings == null || parameters.encodings.size() != 1) return false;
        active = parameters.encodings.get(0).active;
        return true;
    }
}
