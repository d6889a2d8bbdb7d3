// Stands in for WebRTC's media stream (org.webrtc.MediaStream); only named in observer callbacks.
package org.webrtc;

public class MediaStream {
    private MediaStream() {}
}
