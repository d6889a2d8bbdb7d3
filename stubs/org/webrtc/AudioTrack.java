// Stands in for WebRTC's audio track (org.webrtc.AudioTrack): enabled state and playback volume.
// No sound is played or captured.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    private double volume = 1.0;

    AudioTrack(String id) { super(id); }

    /** Volume from 0 to 10. */
    public synchronized void setVolume(double volume) {
        checkNotDisposed();
        if (volume < 0 || volume > 10) throw new IllegalArgumentException("Volume must be in [0, 10]");
        this.volume = volume;
    }
}
