// Stands in for WebRTC's data channel (org.webrtc.DataChannel); only named in observer callbacks.
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
