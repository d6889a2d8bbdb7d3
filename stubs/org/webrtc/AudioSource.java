// Stands in for WebRTC's audio source (org.webrtc.AudioSource). Nothing is captured.
package org.webrtc;

public class AudioSource {

    private boolean disposed;

    AudioSource() {}

    public synchronized void dispose() {
        if (disposed) throw new IllegalStateException("AudioSource has been disposed.");
        disposed = true;
    }
}
